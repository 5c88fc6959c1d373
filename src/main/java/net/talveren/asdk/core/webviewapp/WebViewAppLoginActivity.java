/*
 * The activity's result stays at the platform default, RESULT_CANCELED, unless the authorized
 * callback sets RESULT_OK before finishing.
 */
package net.talveren.asdk.core.webviewapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import net.talveren.asdk.R;
import net.talveren.asdk.api.auth.Authorizer;

/**
 * The DEFAULT login screen: its button signs in and returns RESULT_OK; leaving it returns RESULT_CANCELED.
 */
public class WebViewAppLoginActivity extends Activity {
    /**
     * Names the login modes; nothing in this class reads them.
     */
    public enum LoginType {
        DEFAULT,
        TYPE1
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webviewapp_login_layout);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Authorizer.authorize(WebViewAppLoginActivity.this, new Authorizer.AuthorizeListener() {
                    public void onAuthorized() {
                        setResult(RESULT_OK);
                        finish();
                    }

                    // Error and cancel finish without calling setResult, so to the caller they
                    // look the same as the back key.
                    public void onError() {
                        finish();
                    }

                    public void onCancel() {
                        finish();
                    }
                }, null);
            }
        });
    }
}
