/*
 * Stand-in for the platform SDK's page command bridge (outside code). A page calls
 * CommandInterface.sendCommand(name, jsonParams); the command reaches the listeners on the UI thread,
 * and executeCallback runs a page function with a JSON argument.
 */
package net.talveren.asdk.core.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Empty params become an empty JSON object, while params that do not parse are logged and the
 * command is dropped before anything is posted. On the UI thread, every registered listener gets
 * the command in turn: the four names handled in dispatch go to their own methods, and any other
 * name goes to onCommand. OnCommandListenerAdapter gives empty bodies for all five methods.
 */
public class CommandInterface {
    private static final String TAG = "CommandInterface";

    public interface OnCommandListener {
        void onCommand(CommandInterface commandInterface, String method, JSONObject params);

        void onShowDepositProductDialog(CommandInterface commandInterface, JSONObject params);

        void onLogout(CommandInterface commandInterface, JSONObject params);

        void onNeedUpgrade(CommandInterface commandInterface, JSONObject params);

        void onConfirmDepositOrderSending(CommandInterface commandInterface, JSONObject params);
    }

    public static class OnCommandListenerAdapter implements OnCommandListener {
        public void onCommand(CommandInterface commandInterface, String method, JSONObject params) {
        }

        public void onShowDepositProductDialog(CommandInterface commandInterface, JSONObject params) {
        }

        public void onLogout(CommandInterface commandInterface, JSONObject params) {
        }

        public void onNeedUpgrade(CommandInterface commandInterface, JSONObject params) {
        }

        public void onConfirmDepositOrderSending(CommandInterface commandInterface, JSONObject params) {
        }
    }

    private final WebView mWebView;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final List<OnCommandListener> mListeners = new CopyOnWriteArrayList<OnCommandListener>();

    public CommandInterface(WebView webView) {
        mWebView = webView;
    }

    public void addOnCommandListener(OnCommandListener listener) {
        mListeners.add(listener);
    }

    @JavascriptInterface
    public void sendCommand(final String method, String params) {
        final JSONObject json;
        try {
            json = TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            return;
        }
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnCommandListener listener : mListeners) {
                    dispatch(listener, method, json);
                }
            }
        });
    }

    private void dispatch(OnCommandListener listener, String method, JSONObject params) {
        switch (method) {
            case "show_deposit_product_dialog":
                listener.onShowDepositProductDialog(this, params);
                break;
            case "confirm_deposit_order_sending":
                listener.onConfirmDepositOrderSending(this, params);
                break;
            case "logout":
                listener.onLogout(this, params);
                break;
            case "need_upgrade":
                listener.onNeedUpgrade(this, params);
                break;
            default:
                listener.onCommand(this, method, params);
                break;
        }
    }

    /** Runs name(json) in the page, on the UI thread. */
    public void executeCallback(String name, JSONObject json) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        final String script = "javascript:" + name + "(" + json + ")";
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(script);
            }
        });
    }
}
