/*
 * Stand-in for the platform's sign-in service (outside code; no sign-in server is reached here).
 * Signing in issues a random user id, access token and token secret, kept in the app's preferences
 * as the platform SDK keeps its stored token; the session itself lasts as long as the app's process.
 * Requests are signed for real with OAuth 1.0 HMAC-SHA1 by signpost.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.UUID;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.util.CoreData;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.client.methods.HttpUriRequest;

public class LocalAuthorizer implements IAuthorizer {
    private static final String PREFS = "asdk_auth";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_TOKEN = "accessToken";
    private static final String KEY_TOKEN_SECRET = "accessTokenSecret";

    /** The application (process) the session was opened in. */
    private Context mSignedIn;

    private static SharedPreferences prefs(Context context) {
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String stored(String key) {
        SharedPreferences prefs = prefs(GreePlatform.getContext());
        return prefs == null ? null : prefs.getString(key, null);
    }

    @Override
    public void authorize(Activity activity, Authorizer.AuthorizeListener listener, Authorizer.UpdatedLocalUserListener updatedListener) {
        Context app = activity.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        if (prefs.getString(KEY_TOKEN, null) == null) {
            prefs.edit()
                    .putString(KEY_USER_ID, Long.toString(new SecureRandom().nextInt(Integer.MAX_VALUE)))
                    .putString(KEY_TOKEN, UUID.randomUUID().toString().replace("-", ""))
                    .putString(KEY_TOKEN_SECRET, UUID.randomUUID().toString().replace("-", ""))
                    .commit();
        }
        mSignedIn = app;
        listener.onAuthorized();
        if (updatedListener != null) {
            updatedListener.onUpdateLocalUser();
        }
    }

    @Override
    public boolean isAuthorized() {
        return mSignedIn != null && mSignedIn == GreePlatform.getContext();
    }

    @Override
    public String getOAuthAccessToken() {
        return stored(KEY_TOKEN);
    }

    @Override
    public String getOAuthAccessTokenSecret() {
        return stored(KEY_TOKEN_SECRET);
    }

    @Override
    public String getOAuthUserId() {
        return stored(KEY_USER_ID);
    }

    /** Signs out and forgets the stored token; the sign-in that follows is left unfinished (onCancel). */
    @Override
    public void logout(Activity activity, Authorizer.LogoutListener logoutListener, Authorizer.AuthorizeListener authorizeListener,
            Authorizer.UpdatedLocalUserListener updatedListener) {
        prefs(activity.getApplicationContext()).edit().clear().commit();
        mSignedIn = null;
        logoutListener.onLogout();
        authorizeListener.onCancel();
    }

    @Override
    public void upgrade(Context context, int targetGrade, String serviceCode, Authorizer.UpgradeListener listener,
            Authorizer.UpdatedLocalUserListener updatedListener) {
        listener.onUpgrade();
    }

    @Override
    public void signFor3Legged(HttpUriRequest request) throws OAuthException {
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(CoreData.get("consumerKey"), CoreData.get("consumerSecret"));
        consumer.setTokenWithSecret(getOAuthAccessToken(), getOAuthAccessTokenSecret());
        consumer.sign(request);
    }
}
