/*
 * Stand-in for the platform SDK's close message (outside code): the data a closing platform screen
 * sends back, a JSON object that may name a "callback_url".
 */
package net.talveren.asdk.api.ui;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mData;

    public CloseMessage(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }

    /** The callback URL in the data, empty when there is none. */
    public static String getCallbackUrl(String data) {
        if (data == null) {
            return "";
        }
        try {
            return new JSONObject(data).optString("callback_url");
        } catch (JSONException e) {
            return "";
        }
    }
}
