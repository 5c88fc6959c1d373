/*
 * Bottom navigation bar for the web-view app screen. init() inflates the bar layout, finds its six
 * child views, and wires the back, forward, reload, my-page and menu buttons to the base class's
 * navigation and loadUrl calls. The base class reports page loading through the onPageLoad
 * callbacks, which swap the progress spinner and the reload button so only one shows at a time.
 * enableButtons and disableButtons are called from outside to change which buttons respond. Both
 * end by refreshing button opacity so that disabled buttons look dimmed.
 */
package jp.co.talnovio.shq.gree.sp.dev;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import net.talveren.asdk.api.webviewapp.WebViewAppCustomBarBase;

public class BottomCustomBar extends WebViewAppCustomBarBase {

   
	private static final String TAG = "BottomCustomBar";
	
    /**
     * Child views are looked up once in init(). Every other method relies on them being set, which
     * all three constructors ensure by calling init().
     */
    private ImageButton mBackButton;
    private ImageButton mForwardButton;
    private ImageButton mReloadButton;
    private ProgressBar mProgress;
    private ImageButton mMyPageButton;
    private ImageButton mAppMenuButton;
    
    public BottomCustomBar(Context context) {
        super(context);
        init();
        
    }

    public BottomCustomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomCustomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflated with a null parent and then added, so the layout becomes this bar's child and
        // the findViewById calls below search inside it.
        View layout = inflate(getContext(), R.layout.bottomcustombar_layout, null);
        addView(layout);
        
        mBackButton = (ImageButton)findViewById(R.id.imageButtonBack);
        mForwardButton = (ImageButton)findViewById(R.id.imageButtonForward);
        mReloadButton = (ImageButton)findViewById(R.id.imageButtonReload);
        mProgress = (ProgressBar)findViewById(R.id.progressBar);
        mMyPageButton = (ImageButton)findViewById(R.id.imageButtonMyPage);
        mAppMenuButton = (ImageButton)findViewById(R.id.imageButtonAppMenu);
        
        // Back and forward start enabled only as far as the base class reports history at
        // construction time; enableButtons re-reads both later.
        mBackButton.setEnabled(canGoBack());
        mForwardButton.setEnabled(canGoForward());
        mBackButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	goBack();
            }
        });
        mForwardButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	goForward();
            }
        });

        mReloadButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	reload();
            }
        });
        
        mMyPageButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// マイページのURLを直接指定
            	String mypageUrl = "http://app.example/page/mypage/index";
            	loadUrl(mypageUrl);
            }
        });
        
        mAppMenuButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
        		// Three javascript: URLs run in order in the current page: open the menu element,
        		// show the mask, then scroll to the top. They depend on scripts the page itself
        		// provides.
        		loadUrl("javascript:$('.menu_wrap').fadeIn(100);");	//메뉴 팝업
        		loadUrl("javascript:maskShow();");					//팝업에 대한 Mask처리
        		loadUrl("javascript:$(window).scrollTop(0);");		//상단으로 옮기기
            }
        });
    }

    @Override
    public void onPageLoadStarted(String url) {
    	// While a page loads, the spinner takes the reload button's place. INVISIBLE keeps the
    	// button's layout space, so the bar does not shift.
    	mProgress.setVisibility(View.VISIBLE);
    	mReloadButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageLoadFinished(String url) {
    	mProgress.setVisibility(View.INVISIBLE);
    	mReloadButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageLoadError(int errorCode, String description,
            String failingUrl) {
    	// An error ends loading just as a finish does, so the reload button comes back for a
    	// retry.
    	mProgress.setVisibility(View.INVISIBLE);
    	mReloadButton.setVisibility(View.VISIBLE);
    }

    /**
     * Maps each button's enabled state to opacity: 1.0 when enabled, 0.5 when disabled. The reload
     * button is not included.
     */
    private void setAlphaToButtons() {
        if(mBackButton.isEnabled()){
            mBackButton.setAlpha(1.0f);
        }else{
            mBackButton.setAlpha(0.5f);
        }
        if(mForwardButton.isEnabled()){
            mForwardButton.setAlpha(1.0f);
        }else{
            mForwardButton.setAlpha(0.5f);
        }
        if(mMyPageButton.isEnabled()){
            mMyPageButton.setAlpha(1.0f);
        }else{
            mMyPageButton.setAlpha(0.5f);
        }
        if(mAppMenuButton.isEnabled()){
            mAppMenuButton.setAlpha(1.0f);
        }else{
            mAppMenuButton.setAlpha(0.5f);
        }
    }
    
    /**
     * Refreshes back and forward from the current history and turns the menu button on. For
     * example, on the first page canGoBack() is false, so back stays disabled at 0.5 opacity.
     */
    public void enableButtons() {
    	mBackButton.setEnabled(canGoBack());
        mForwardButton.setEnabled(canGoForward());
        mAppMenuButton.setEnabled(true);
        setAlphaToButtons();
	}

	/**
	 * Only the menu button is switched off and the other buttons keep their current state.
	 * setAlphaToButtons still re-applies opacity to all four.
	 */
	public void disableButtons() {
		mAppMenuButton.setEnabled(false);
		setAlphaToButtons();
	}
}
