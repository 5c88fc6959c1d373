/*
 * A WebView that, once setUp is called, enables JavaScript and DOM storage and exposes a
 * CommandInterface to pages; it also reports touch and window-focus changes to one internal
 * listener. setUp must run before addNewListener, because the interface is only created there.
 * pause and resume pair the view's own lifecycle calls with the timer calls.
 */
package net.talveren.asdk.core.webviewapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.talveren.asdk.core.ui.CommandInterface;

public class WebViewAppWebView extends WebView {
    /** The name under which a page reaches the command bridge. */
    private static final String COMMAND_INTERFACE_NAME = "CommandInterface";

    public interface OnInternalTouchListener {
        void onInternalTouchEvent(MotionEvent event);

        void onInternalWindowFocusChanged(boolean hasFocus);
    }

    private CommandInterface mCommandInterface = null;
    private OnInternalTouchListener mInternalListener = null;

    public WebViewAppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUp() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        mCommandInterface = new CommandInterface(this);
        // Pages can reach this object only because setUp enabled JavaScript just above.
        addJavascriptInterface(mCommandInterface, COMMAND_INTERFACE_NAME);
    }

    public void addNewListener(CommandInterface.OnCommandListener listener) {
        mCommandInterface.addOnCommandListener(listener);
    }

    public void setInternalListener(OnInternalTouchListener listener) {
        mInternalListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener only observes: the event still goes to the WebView, and the return value
        // comes from the WebView alone.
        if (mInternalListener != null) {
            mInternalListener.onInternalTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mInternalListener != null) {
            mInternalListener.onInternalWindowFocusChanged(hasWindowFocus);
        }
    }

    /** Stops the page's JavaScript timers. */
    public void pause() {
        onPause();
        // pauseTimers acts on every WebView in the process, not just this one.
        pauseTimers();
    }

    /** Restarts the page's JavaScript timers. */
    public void resume() {
        onResume();
        resumeTimers();
    }
}
