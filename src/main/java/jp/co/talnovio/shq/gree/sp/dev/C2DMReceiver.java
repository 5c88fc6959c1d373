package jp.co.talnovio.shq.gree.sp.dev;

import net.talveren.asdk.api.notifications.c2dm.GreeC2DMReceiver;

/**
 * プッシュ通知用のレシーバ.
 */
public class C2DMReceiver extends GreeC2DMReceiver {

}
