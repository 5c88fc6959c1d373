/*
 * Builds the form-encoded, OAuth 1.0 HMAC-SHA1-signed POST body for a web view, along with the URL
 * it is posted to. The constructor reads the debug and sample flags. initialize then picks the
 * post URL, either the configured first page or one derived from the development mode, and appends
 * the fixed query fields. setupParams adds the app and user ids and lets the authorizer sign a
 * throwaway request to collect the OAuth fields. getPostdataByte computes the signature lazily and
 * serialises the body. All state is static and shared by every instance, so the calls must run in
 * the order constructor, initialize, setupParams, then the getters.
 */
package net.talveren.asdk.core.webviewapp;

import android.content.Context;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.codec.Base64;
import net.talveren.asdk.core.util.CoreData;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class PostdataGenerator {
    private static final String TAG = "PostGen";
    /**
     * TreeMap keeps keys sorted; it holds both the signing inputs and the computed
     * oauth_signature.
     */
    private static Map<String, String> mParams = null;
    /**
     * URL used in the signature base string and for the signing request; mPostUrl is the URL
     * actually loaded, with its query appended.
     */
    private static String mUrl = null;
    private static String mPostUrl = null;
    /**
     * Set to true by getPfPostUrl; when true the base string also includes the mode, act and guid
     * fields.
     */
    private static boolean isSample = false;
    private static boolean isInit = false;
    private static boolean isSetup = false;
    /**
     * Cleared by setOAuthParams so that fresh OAuth values are signed again.
     */
    private static boolean isCalculated = false;
    private static boolean isDebug = false;
    
    /**
     * The flags are static, so every new instance overwrites them for all instances.
     */
    public PostdataGenerator() {
        isDebug = Boolean.valueOf(CoreData.get("enablePostGenDebug", "false"));
        isSample = Boolean.valueOf(CoreData.get("enableSamplePost", "false"));
    }
    
    /**
     * Recreates the parameter map and clears isSetup, so setupParams must run again after every
     * call.
     */
    public void initialize(Context c) {
        // Initialize parameter map
        mParams = new TreeMap<String, String>();
        
        // Host includes parameters
        if(!isSample) {
            // getPfPostUrl marks the post as the sample one: call it only without firstPageURL
            mPostUrl = CoreData.get("firstPageURL");
            if (mPostUrl == null) {
                // getPfPostUrl also sets isSample, mUrl and the mode fields as side effects.
                mPostUrl = getPfPostUrl(CoreData.get("developmentMode"));
            }
        } else {
            mPostUrl = getPfPostUrl(CoreData.get("developmentMode"));
        }
        
        try {
            // Spaces are encoded as %20 rather than +. This value enters the base string verbatim.
            mParams.put("X-GREE-User-Agent", 
                            URLEncoder.encode(
                                    WebViewAppInfo.getWebViewAdditionalHeader(c),
                                    "UTF-8"
                                    ).replaceAll("\\+", "%20"));
            mParams.put("use_iframe", "false");
            
            // In the sample case mUrl was already set by getPfPostUrl to the URL without a query;
            // otherwise the signing URL is the post URL before the query is added below.
            if(!isSample) {
                mUrl = mPostUrl;
            }

            // Picks the separator before the extra fields. For "h/app" it appends "/?", for
            // "h/app/" it appends "?", and for "h/?a=1" or the sample URL it appends "&". A URL
            // that contains "/?" and ends in "?" gets nothing appended.
            if (mPostUrl.contains("/?") && mPostUrl.contains("&")) {
                mPostUrl += "&";
            } else if (mPostUrl.contains("/?") && 
                    mPostUrl.charAt(mPostUrl.length() - 1) != '?') {
                mPostUrl += "&";
            } else if (!mPostUrl.contains("/?") &&
                    mPostUrl.charAt(mPostUrl.length() - 1) == '/') {
                mPostUrl += "?";
            } else if (!mPostUrl.contains("/?") && 
                    mPostUrl.charAt(mPostUrl.length() - 1) != '/') {
                mPostUrl += "/?";
            }
            
                // Unlike the map value, spaces stay as "+" here. The same encoded header is also
                // stored as a cookie.
                mPostUrl += "use_iframe=false&X-GREE-User-Agent=" + 
                        URLEncoder.encode(
                                WebViewAppInfo.getWebViewAdditionalHeader(c),
                                "UTF-8"
                                );
                GreePlatform.setOriginalCookie("X-GREE-User-Agent", 
                        URLEncoder.encode(
                                WebViewAppInfo.getWebViewAdditionalHeader(c),
                                "UTF-8"));
            
        } catch (Exception e) {
            // Failures are only logged; isInit still becomes true below.
            GLog.printStackTrace("", e);
        }
        
        isInit = true;
        isSetup = false;
    }
    
    /**
     * Must follow initialize, which creates mParams. The viewer and the owner are both set to the
     * authorised user's id.
     */
    public void setupParams() {
        mParams.put("opensocial_app_id", CoreData.get("applicationId"));
        mParams.put("opensocial_viewer_id", Injector.getInstance(IAuthorizer.class).getOAuthUserId());
        mParams.put("opensocial_owner_id", Injector.getInstance(IAuthorizer.class).getOAuthUserId());
        mParams.put("oauth_token_secret", Injector.getInstance(IAuthorizer.class).getOAuthAccessTokenSecret());
        // The signature is taken against mUrl, not mPostUrl.
        setOAuthParams(URI.create(mUrl));
    }
    
    public boolean isReady() {
        return isInit && isSetup;
    }
    
    public String getPostUrl() {
        if(isDebug) {
            GLog.d(TAG, "[POSTURL] " + mPostUrl);
        }
        return mPostUrl;
    }
    
    public byte[] getPostdataByte() {
        // Returns an empty array unless the user is authorised and both initialize and setupParams
        // have run. getBytes uses the platform default charset.
        return Authorizer.isAuthorized() && isInit && isSetup ? 
                getPostData().getBytes() : ("").getBytes();
    }
    
    /**
     * Lets the authorizer sign a GET and copies the fields of its Authorization header into
     * mParams. For example, OAuth oauth_nonce="abc", oauth_version="1.0" gives oauth_nonce→abc and
     * oauth_version→1.0. The header's own oauth_signature is later overwritten by
     * calculateSignature.
     */
    private void setOAuthParams(URI uri) {
        HttpUriRequest request = new HttpGet(uri);
        
        try {
            Injector.getInstance(IAuthorizer.class).signFor3Legged(request);
        } catch (Exception e) {
            GLog.printStackTrace("", e);
        }
        
        Header[] header = request.getHeaders("Authorization");
        
        if (header != null && header.length > 0) {
            // Strips the scheme word and the quotes, then splits on ", " into name=value pairs.
            String[] ary = header[0].getValue().replaceAll("OAuth ", "").replaceAll("\"", "").split(", ");
            
            for(String s : ary) {
                String b[] = s.split("=");
                mParams.put(b[0], b[1]);
            }
        }
        
        isSetup = true;
        isCalculated = false;
    }
    
    /**
     * A null mode falls back to sandbox, and an unrecognised mode uses the default host.
     */
    private String getPfPostUrl(String mode) {
        isSample = true;
        StringBuilder url = new StringBuilder();
        String serverUrlSuffix = CoreData.get("serverUrlSuffix");
        
        url.append("https://mpf");
        
        if (mode == null) {
            mode = "sandbox";
        }
        
        if (mode.equals("develop")) {
            url.append("-dev-" + serverUrlSuffix + ".dev.sdkhost.example/");
        } else if (mode.equals("developSandbox")) {
            url.append("-sb-dev-" + serverUrlSuffix + ".dev.sdkhost.example/");
        } else if (mode.equals("stagingSandbox")) {
            url.append("-sb" + serverUrlSuffix + ".sdkhost.example/");
        } else if (mode.equals("staging")) {
            url.append("-" + serverUrlSuffix + ".sdkhost.example/");
        } else if (mode.equals("sandbox")) {
            url.append("-sb.sdkhost.example/");
        } else if (mode.equals("production")) {
            url.append("-stg7.sdkhost.example/");
        } else {
            url.append(".sdkhost.example/");
        }
        
        mUrl = url.toString();
        
        if (isDebug) {
            GLog.d(TAG, "[SURL] " + mUrl);
        }
        
        // The same three fields appear in the returned query and, when isSample is set, in the
        // base string.
        mParams.put("mode", "ggp");
        mParams.put("act", "noiframe");
        mParams.put("guid", "ON");
        
        return url.toString() + "?mode=ggp&act=noiframe&guid=ON";
    }
    
    /**
     * Serialises eleven fields in a fixed order. The one-argument URLEncoder.encode uses the
     * platform default encoding.
     */
    private String getPostData() {
        if (!isCalculated) {
            calculateSignature();
        }
        
        StringBuilder result = new StringBuilder();
        
        result.append("opensocial_app_id=" + URLEncoder.encode(mParams.get("opensocial_app_id")) + "&");
        result.append("opensocial_viewer_id=" + URLEncoder.encode(mParams.get("opensocial_viewer_id")) + "&");
        result.append("opensocial_owner_id=" + URLEncoder.encode(mParams.get("opensocial_owner_id")) + "&");
        result.append("oauth_consumer_key=" + URLEncoder.encode(mParams.get("oauth_consumer_key")) + "&");
        result.append("oauth_nonce=" + URLEncoder.encode(mParams.get("oauth_nonce")) + "&");
        result.append("oauth_signature=" + URLEncoder.encode(mParams.get("oauth_signature")) + "&");
        result.append("oauth_signature_method=" + URLEncoder.encode(mParams.get("oauth_signature_method")) + "&");
        result.append("oauth_timestamp=" + URLEncoder.encode(mParams.get("oauth_timestamp")) + "&");
        result.append("oauth_token=" + URLEncoder.encode(mParams.get("oauth_token")) + "&");
        result.append("oauth_token_secret=" + URLEncoder.encode(mParams.get("oauth_token_secret")) + "&");
        result.append("oauth_version=" + URLEncoder.encode(mParams.get("oauth_version")));
        
        if(isDebug) {
            // The token secret is masked in the log
            GLog.d(TAG, "[DATA] " + result.toString()
                    .replaceAll("oauth_token_secret=[^&]*", "oauth_token_secret=***"));
        }

        return result.toString();
    }

    /**
     * The HMAC-SHA1 key comes from getKey and the message from getBaseString. If the MAC fails,
     * the signature is set empty and isCalculated stays false, so the next getPostData retries.
     */
    private void calculateSignature() {
        if (!isCalculated) {
            SecretKeySpec sk = new SecretKeySpec(getKey(), "HmacSHA1");

            byte[] hmac = null;

            try {
                Mac mac = Mac.getInstance("HmacSHA1");

                mac.init(sk);

                hmac = mac.doFinal(getBaseString().getBytes());

            } catch (Exception e) {
                GLog.printStackTrace("", e);
            }

            if (hmac != null) {
                try {
                    mParams.put("oauth_signature", Base64.encodeBytes(hmac));
                    isCalculated = true;
                } catch (Exception e) {
                    GLog.printStackTrace("", e);
                }
            } else {
                mParams.put("oauth_signature", "");
            }
        }
    }
    
    /**
     * Builds "POST&" + encoded URL + "&" + encoded parameter string. Parameters are listed in
     * ascending key order, as OAuth 1.0 requires. Uppercase X sorts before lowercase, which is why
     * the user-agent comes first.
     */
    private String getBaseString() {
        String result = "POST&";
        result += URLEncoder.encode(mUrl) + "&";
        StringBuilder ret = new StringBuilder();
        
        ret.append("X-GREE-User-Agent=" + mParams.get("X-GREE-User-Agent") + "&");
         // The mode fields are signed only in the sample case, because only then are they part of
         // the URL's query.
         if (isSample) {
            ret.append("act=noiframe&guid=ON&mode=ggp&");
         }
        ret.append("oauth_consumer_key=" + mParams.get("oauth_consumer_key") + "&");
        ret.append("oauth_nonce=" + mParams.get("oauth_nonce") + "&");
        ret.append("oauth_signature_method=" + mParams.get("oauth_signature_method") + "&");
        ret.append("oauth_timestamp=" + mParams.get("oauth_timestamp") + "&");
        ret.append("oauth_token=" + mParams.get("oauth_token") + "&");
        ret.append("oauth_token_secret=" + mParams.get("oauth_token_secret") + "&");
        ret.append("oauth_version=" + mParams.get("oauth_version") + "&");
        ret.append("opensocial_app_id=" + mParams.get("opensocial_app_id") + "&");
        ret.append("opensocial_owner_id=" + mParams.get("opensocial_owner_id") + "&");
        ret.append("opensocial_viewer_id=" + mParams.get("opensocial_viewer_id") + "&");
        ret.append("use_iframe=" + mParams.get("use_iframe"));
        
        if(isDebug) {
            // The token secret is masked in the log
            GLog.d(TAG, "[BASE] " + result + URLEncoder.encode(ret.toString()
                    .replaceAll("oauth_token_secret=[^&]*", "oauth_token_secret=***")));
        }

        return result + URLEncoder.encode(ret.toString());
    }
    
    /**
     * Forms the key as consumerSecret&tokenSecret; neither part is percent-encoded here.
     */
    private byte[] getKey() {
        return (CoreData.get("consumerSecret") + "&" + 
                mParams.get("oauth_token_secret")
               ).getBytes();
    }
}
