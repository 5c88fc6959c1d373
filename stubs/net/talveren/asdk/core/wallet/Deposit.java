/*
 * Stand-in for the platform's billing (outside code; no store or payment service is reached here).
 * It sells nothing and answers unpaid: the deposit popup is a plain dialog with no products, and
 * there is never a paid order to resend.
 */
package net.talveren.asdk.core.wallet;

import android.app.AlertDialog;
import android.content.Context;

public final class Deposit {
    public interface ResendingOrderListener {
        void onNotFound();

        void onCompleted();

        void onCancelled();

        void onFailed();
    }

    private Deposit() {
    }

    public static void launchDepositPopup(Context context, String appId) {
        new AlertDialog.Builder(context)
                .setTitle("Deposit")
                .setMessage("No products are on sale for application " + appId + ".")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showResendingOrderDialog(Context context, String appId, ResendingOrderListener listener) {
        listener.onNotFound();
    }
}
