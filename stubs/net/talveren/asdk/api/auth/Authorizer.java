/*
 * Stand-in for the platform SDK's sign-in API (outside code): its listeners, and static calls that hand
 * on to the IAuthorizer that core.Injector serves (the sign-in stand-in, core.auth.LocalAuthorizer).
 */
package net.talveren.asdk.api.auth;

import android.app.Activity;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;

public final class Authorizer {
    public interface AuthorizeListener {
        void onAuthorized();

        void onError();

        void onCancel();
    }

    public interface UpdatedLocalUserListener {
        void onUpdateLocalUser();
    }

    public interface LogoutListener {
        void onLogout();

        void onError();

        void onCancel();
    }

    public interface UpgradeListener {
        void onUpgrade();

        void onCancel();

        void onError();
    }

    private Authorizer() {
    }

    public static void authorize(Activity activity, AuthorizeListener listener, UpdatedLocalUserListener updatedListener) {
        Injector.getInstance(IAuthorizer.class).authorize(activity, listener, updatedListener);
    }

    public static boolean isAuthorized() {
        return Injector.getInstance(IAuthorizer.class).isAuthorized();
    }

    public static String getOAuthAccessToken() {
        return Injector.getInstance(IAuthorizer.class).getOAuthAccessToken();
    }
}
