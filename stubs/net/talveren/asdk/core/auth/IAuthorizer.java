/*
 * Stand-in for the platform SDK's sign-in interface (outside code), served by core.Injector.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Context;

import net.talveren.asdk.api.auth.Authorizer;

import oauth.signpost.exception.OAuthException;

import org.apache.http.client.methods.HttpUriRequest;

public interface IAuthorizer {
    void authorize(Activity activity, Authorizer.AuthorizeListener listener, Authorizer.UpdatedLocalUserListener updatedListener);

    boolean isAuthorized();

    String getOAuthAccessToken();

    String getOAuthAccessTokenSecret();

    String getOAuthUserId();

    void logout(Activity activity, Authorizer.LogoutListener logoutListener, Authorizer.AuthorizeListener authorizeListener,
            Authorizer.UpdatedLocalUserListener updatedListener);

    void upgrade(Context context, int targetGrade, String serviceCode, Authorizer.UpgradeListener listener,
            Authorizer.UpdatedLocalUserListener updatedListener);

    /** Adds an OAuth 1.0 HMAC-SHA1 Authorization header for the signed-in user to the request. */
    void signFor3Legged(HttpUriRequest request) throws OAuthException;
}
