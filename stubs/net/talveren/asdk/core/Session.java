/*
 * Stand-in for the platform's session service (outside code; no server is reached here): a signed-in
 * user gets a new session id, otherwise the refresh fails as unauthorized.
 */
package net.talveren.asdk.core;

import android.content.Context;

import java.util.UUID;

import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.Header;
import org.apache.http.message.BasicHeaderIterator;

public class Session {
    public void refreshSessionId(Context context, OnResponseCallback<String> callback) {
        BasicHeaderIterator headers = new BasicHeaderIterator(new Header[0], null);
        if (Injector.getInstance(IAuthorizer.class).isAuthorized()) {
            callback.onSuccess(200, headers, UUID.randomUUID().toString());
        } else {
            callback.onFailure(401, headers, "not signed in");
        }
    }
}
