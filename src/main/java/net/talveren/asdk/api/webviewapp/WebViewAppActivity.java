/*
 * Hosts a web application inside a WebView: it makes sure the user is authorized, then loads a
 * deep-link URL, posts generated form data or loads the home URL. Script commands arrive through
 * OnCommandListener, which handles sound playback, deposit dialogs, logout, grade upgrades and
 * order resending, and answers each through CommandInterface.executeCallback. Background music
 * (one manager in mSoundManager) and sound effects (four slots in mSEManagers) are handled on two
 * looper threads started in onCreate, so each kind of sound is changed in order on its own thread.
 * Lifecycle callbacks fade the music out on pause, fade it back in on resume, and release both
 * threads on destroy.
 */
package net.talveren.asdk.api.webviewapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import net.talveren.asdk.R;
import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.api.ui.Dashboard;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.Session;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;
import net.talveren.asdk.core.wallet.Deposit;
import net.talveren.asdk.core.webviewapp.PostdataGenerator;
import net.talveren.asdk.core.webviewapp.WebViewAppInfo;
import net.talveren.asdk.core.webviewapp.WebViewAppLoginActivity;
import net.talveren.asdk.core.webviewapp.WebViewAppSoundManager;
import net.talveren.asdk.core.webviewapp.WebViewAppUtil;
import net.talveren.asdk.core.webviewapp.WebViewAppWebView;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewAppActivity extends Activity implements View.OnCreateContextMenuListener, WebViewAppWebViewClient.OnWebViewClientListener {
    private static final String TAG = WebViewAppActivity.class.getSimpleName();
    /**
     * Deep links are accepted only when their data URI starts with one of these two prefixes, each
     * built from the configured applicationId; checkIntent tests both.
     */
    private final String GREEAPP_SCHEME = "greeapp" + CoreData.get("applicationId") + "://start";
    private final String GREEAPPOPEN_SCHEME = "greeappopen" + CoreData.get("applicationId") + "://start";

	/**
	 * Receives commands from page script. Sound commands are handled here; any other method goes
	 * to the adapter's default handling. The other overrides start deposit, logout, upgrade and
	 * order-resend flows and report back through the callback name that the page supplies.
	 */
	public class OnCommandListener extends CommandInterface.OnCommandListenerAdapter {
        @Override
		public void onCommand(final CommandInterface commandInterface, final String method, final JSONObject params) {
            // Parameters are read through getMethodParam, which yields "" when a key is absent. A
            // missing "type" or "action" therefore takes the "invalid parameter" branch instead of
            // failing on null.
            if (method.equals("control_sound")) {
            	String type = getMethodParam(params, "type");
            	if (type.equals("BGM")) {
	            	// Music work is posted to the music thread, so the playing manager is only
	            	// changed there and play and stop requests run in the order they arrived.
	            	soundBgmEventHandler.post(new Runnable() {
						@Override
						public void run() {
			            	String action = getMethodParam(params, "action");
			    			if (action.equals("play")) {
			    				if (-1 != startSoundPrepare(params, commandInterface)) {
			    					startSound(params, commandInterface);

			    					// A play request can arrive while the activity is in the
			    					// background or the screen is locked. Playback is started and
			    					// then paused at once, so onResume or the unlock receiver can
			    					// resume it later with a fade-in.
			    					boolean isLocked = WebViewAppUtil.isLocked(WebViewAppActivity.this);
			    					GLog.d(TAG, "isActivityBackground : " + isActivityBackground + ", isLocked : " + isLocked);
			    					// startSound drops the manager when a parameter is invalid
			    					if ((isActivityBackground || isLocked) && mSoundManager != null) {
			    						mSoundManager.soundPause();
			    					}
			    				}
			    			} else if (action.equals("stop")) {
			    				stopSound(params);
			    			} else {
			    				callbackOperation(params, commandInterface, "fail", "invalid parameter");
			    			}
						}
					});
            	} else if (type.equals("SE")) {
            		// Sound effects use their own thread, so a slow effect start never delays
            		// music commands.
            		soundSeEventHandler.post(new Runnable() {
						@Override
						public void run() {
			    			String action = getMethodParam(params, "action");
			    			if (action.equals("play")) {
			    				startSoundEffect(params, commandInterface);
			    			} else if (action.equals("stop")) {
			    				stopSoundEffect(params, commandInterface);
			    			} else {
			    				callbackOperation(params, commandInterface, "fail", "invalid parameter");
			    			}
						}
					});
            	} else {
            		// An unknown type is answered with a failure callback, if the page gave one.
            		callbackOperation(params, commandInterface, "fail", "invalid parameter");
            	}
			} else {
                super.onCommand(commandInterface, method, params);
			}
		}

        /**
         * Returns 0 only when a new manager has been created in mSoundManager, and -1 otherwise.
         * Example: with "title" playing, a request for "title" returns -1 and playback continues
         * untouched. A request for "battle" with duration "2" fades "title" out over 2, stops it
         * and builds a manager for "battle".
         */
        private int startSoundPrepare(JSONObject params, CommandInterface commandInterface) {
			// 現在A、これからB なら停止して新しく準備する
			// 現在A、これからA なら何もせず -1 を返す
        	int result = -1;

        	// 再生できなくなったSoundManagerは破棄する
        	if (mSoundManager != null) {
            	// A manager whose player is gone can no longer play, so it is dropped and the
            	// request is treated as a fresh start.
            	if (mSoundManager.getMediaPlayer() == null) {
            		mSoundManager = null;
            	}
        	}

        	if (mSoundManager != null) {
        		String fname = "";

        		if (params.has("name")) {
	    			try {
						fname = params.getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
						return result;
					}
    			}

        		// With no "name" key, fname stays "" and is compared as it is with the current
        		// file name.
        		if (!fname.equals(mSoundManager.getCurrentPlayingFileName())) {
        			// 再生中BGMと異なるBGMが要求された場合は再生中BGMを停止する
        			if (params.has("duration")) {
            			try {
            				mSoundManager.setFadeOutDuration(Float.parseFloat(params.getString("duration")));
        				} catch (NumberFormatException e) {
        					e.printStackTrace();
        				} catch (JSONException e) {
        					e.printStackTrace();
        				}

            			// フェードアウトを有効にして停止状態へ移行する
            			mSoundManager.soundFadeOut();
            			mSoundManager.soundStop();
            			mSoundManager = null;

            		} else {
            			// そのまま停止状態へ移行する
                		mSoundManager.soundStop();
                		mSoundManager = null;
            		}
        		} else {
        			// 再生中BGMと同じBGMの再生要求であるため再生停止処理を行わない
        			return result;
        		}
        	}

        	// Null here means createSoundManager has already sent the failure callback, so the
        	// caller just skips playback.
        	mSoundManager = createSoundManager(params, commandInterface);

        	if (mSoundManager != null) {
            	result = 0;
        	}

        	return result;
        }

        /**
         * Sends {"result": result, "param": {"data": {...}}} to the page's callback, with
         * "errorMessage" inside data only when the result is not "success". With no usable
         * "callback" value, nothing is sent.
         */
        private void callbackOperation(JSONObject params, CommandInterface commandInterface, String result, String errMsg) {
			String cb = "";
			if (params.has("callback")) {
		    	try {
		    		cb = params.getString("callback");
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
			}
			if(!cb.equals("")) {
				JSONObject json = new JSONObject();
				try {
					json.put("result", result);

					JSONObject jsonData = new JSONObject();
					if (!result.equals("success")) {
						jsonData.put("errorMessage", errMsg);
					}

					JSONObject jsonParam = new JSONObject();
					jsonParam.put("data", jsonData);
					json.put("param", jsonParam);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				commandInterface.executeCallback(cb, json);
			}
        }

        /**
         * Maps the requested name to a raw resource of the app package and builds a player for it.
         * It returns null after a failure callback when the name is missing, badly formed or
         * matches no resource.
         */
        private WebViewAppSoundManager createSoundManager(JSONObject params, CommandInterface commandInterface) {
        	WebViewAppSoundManager manager = null;
        	String fname = "";

        	if (params.has("name")) {
    			try {
    				fname = params.getString("name");
    			} catch (JSONException e) {
    				e.printStackTrace();
    				return manager;
    			}
        	}

        	// Only letters, digits, underscores and hyphens are allowed, so "se_hit-1" passes but
        	// "se.hit" or "" fail before any resource lookup.
        	if (fname.matches("[0-9a-zA-Z_-]+")) {
        		int rId = getResources().getIdentifier(fname, "raw", getApplicationContext().getPackageName());
        		// getIdentifier returns 0 when no raw resource has that name.
        		if (0 != rId) {
        			manager = new WebViewAppSoundManager(getApplicationContext(), rId, fname);
        		} else {
			        callbackOperation(params, commandInterface, "fail", "file not found");
        		}
        	} else {
        		callbackOperation(params, commandInterface, "fail", "invalid file name pattern");
        	}

        	return manager;
        }

        /**
         * Applies the volume, loop and fade-in parameters to the manager made by
         * startSoundPrepare, starts it and reports success. Any invalid value sends a failure
         * callback, drops the manager and returns before playback. A value that cannot be parsed
         * keeps its default.
         */
        private void startSound(JSONObject params, CommandInterface commandInterface) {
        	final float INITIAL_VOLUME = 1.0f;
        	final float FADEIN_START_VOLUME = 0.0f;
        	final int DEFAULT_LOOP_COUNT = -1;
        	final float DEFAULT_DURATION = 0.0f;
        	float volume = INITIAL_VOLUME;
        	float duration = DEFAULT_DURATION;
        	int loop = DEFAULT_LOOP_COUNT;
        	boolean isFadeInPlay = false;

        	if (params.has("volume")) {
	    		try {
	    			volume = Float.parseFloat(params.getString("volume"));
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

        		// Volume must lie in [0.0, 1.0]. For example "1.5" fails, while "abc" fails to
        		// parse, stays 1.0 and plays at full volume.
        		if (volume > INITIAL_VOLUME || volume < FADEIN_START_VOLUME) {
        			callbackOperation(params, commandInterface, "fail", "invalid parameter");
        			// 失敗した場合は一度作成したインスタンスを削除しておく
    				mSoundManager = null;
					return;
        		}
        	}
        	if (params.has("loop")) {
	    		try {
	    			loop = Integer.parseInt(params.getString("loop"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

    			// -1 is both the default and the lowest accepted loop count, so "-2" is rejected.
    			if (loop < DEFAULT_LOOP_COUNT) {
        			callbackOperation(params, commandInterface, "fail", "invalid parameter");
        			// 失敗した場合は一度作成したインスタンスを削除しておく
    				mSoundManager = null;
					return;
        		}
        	}
        	// The loop count is set even when "loop" is absent, so a request with no loop key gets
        	// -1.
        	mSoundManager.setLoopCount(loop);

        	if (params.has("duration")) {
        		try {
					duration = Float.parseFloat(params.getString("duration"));
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
        		if (duration < .0F) {
        			callbackOperation(params, commandInterface, "fail", "invalid parameter");
        			// 失敗した場合は一度作成したインスタンスを削除しておく
    				mSoundManager = null;
					return;
        		}
        		// Any positive duration turns on fade-in. A duration of 0 or an absent key plays
        		// at once at the target volume.
        		if (duration != .0F) {
        			isFadeInPlay = true;
        		}
        	}
    		mSoundManager.setFadeInDuration(duration);

        	// For a fade-in, playback starts silent and the fade-in target volume is set to the
        	// requested value, so the fade rises from 0 to that value over the given duration.
        	if (true == isFadeInPlay) {
    			// 音量
        		mSoundManager.soundSetVolume(FADEIN_START_VOLUME, FADEIN_START_VOLUME);
    			mSoundManager.soundPlay();
        		mSoundManager.soundSetFadeInTargetVolume(volume, volume);
        		mSoundManager.soundFadeIn();
        	} else {
    			// 音量
        		mSoundManager.soundSetVolume(volume, volume);
    			mSoundManager.soundPlay();
        	}

        	callbackOperation(params, commandInterface, "success", "");
        }

        /**
         * Stops the music and drops the manager, fading out first when "duration" is present. An
         * unparsable duration keeps whatever fade-out duration the manager already had. No
         * callback is sent, and with nothing playing the call does nothing.
         */
        private void stopSound(JSONObject params) {
        	if (mSoundManager != null) {
        		if (params.has("duration")) {
	        		try {
	    				mSoundManager.setFadeOutDuration(Float.parseFloat(params.getString("duration")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		mSoundManager.soundFadeOut();
	    			mSoundManager.soundStop();
	    			mSoundManager = null;
        		} else {
	    			mSoundManager.soundStop();
	    			mSoundManager = null;
        		}
        	}
        }

        /**
         * Plays a sound effect in the first free slot of mSEManagers. Effects always play once,
         * with the optional volume applied; when all slots hold live players, it fails with
         * "exceeded SE channels".
         */
        private void startSoundEffect(JSONObject params, CommandInterface commandInterface) {
        	final int DEFAULT_LOOP_COUNT = 1;

        	boolean isFound = false;
        	int i = 0;

        	// 再生できなくなったSoundManagerを破棄し、空きスロットを探す
        	for (i = 0; i < WA_MAX_SE_MANAGER; i++) {
	        	// A slot whose player is gone is freed on the way, and the scan stops at the first
	        	// free slot. Slots after it are only cleaned on a later request.
	        	if (mSEManagers[i] != null) {
	        		if (mSEManagers[i].getMediaPlayer() == null) {
	        			mSEManagers[i] = null;
	        		}
	        	}
	    		if (mSEManagers[i] == null) {
	    			isFound = true;
	    			break;
	    		}
        	}

        	// 空きスロットが見つからない場合はエラーを返す
        	if (!isFound) {
        		// Example: four effects still playing, so every slot is non-null with a live
        		// player and the fifth request is refused.
        		callbackOperation(params, commandInterface, "fail", "exceeded SE channels");
        	} else {
    			// i still holds the free slot's index because the loop ended with break.
    			mSEManagers[i] = createSoundManager(params, commandInterface);

    			if (mSEManagers[i] != null) {
            		// The volume is not range-checked here, unlike in startSound. A value that
            		// cannot be parsed leaves the manager's default volume.
            		if (params.has("volume")) {
    	        		try {
    	        			mSEManagers[i].soundSetVolume(Float.parseFloat(params.getString("volume"))
    	        					, Float.parseFloat(params.getString("volume")));
    					} catch (NumberFormatException e) {
    						e.printStackTrace();
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
            		}

            		mSEManagers[i].setLoopCount(DEFAULT_LOOP_COUNT);
	    			mSEManagers[i].soundPlay();

	    			callbackOperation(params, commandInterface, "success", "");
    			}
        	}
        }

        /**
         * Stops and clears every effect slot at once; there is no per-effect stop, and no callback
         * is sent.
         */
        private void stopSoundEffect(JSONObject params, CommandInterface commandInterface) {
        	for (int i = 0; i < WA_MAX_SE_MANAGER; i++) {
	        	if (mSEManagers[i] != null) {
	    			mSEManagers[i].soundStop();
	    			mSEManagers[i] = null;
	        	}
        	}
        }

        /**
         * Returns the string value for the key, or "" when the key is absent or unreadable, so
         * callers can compare with equals without a null check.
         */
        private String getMethodParam(JSONObject params, String name) {
        	String p = "";

	        if (params.has(name)) {
				try {
					p = params.getString(name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }

	        return p;
        }

        /**
         * Holds the parameters and interface of the last deposit request until the window regains
         * focus after the deposit popup.
         */
        private JSONObject paramBuf = null;
        private CommandInterface prvInterface = null;
        /**
         * Called from the focus listener in setUpWebView. It sends an empty JSON object to the
         * stored callback name. If no request was stored or it lacked "callback", the caught
         * exception leaves the name as "".
         */
        public void executeCallbackAfterEvent() {
        	String ret = "";
        	try {
				ret = paramBuf.getString("callback");
			} catch (Exception e) {
			}
        	if (prvInterface != null) {
        		prvInterface.executeCallback(ret, new JSONObject());
        	}
        }

        /**
         * paramBuf is replaced on every request, but the popup is launched only while no deposit
         * is in progress. A second request made during a deposit just changes which callback name
         * gets the later answer.
         */
        @Override
		public void onShowDepositProductDialog(final CommandInterface commandInterface, final JSONObject params) {
			String appId = "";
			paramBuf = params;
			try {
				appId = params.getString("applicationId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// isDeposit stays true until the focus listener sees the window regain focus, and that
			// clears it.
			if (!isDeposit) {
				isDeposit = true;
				prvInterface = commandInterface;
		        Deposit.launchDepositPopup(mWebView.getContext(), appId);
			}
		}

		/**
		 * Logs out through the injected authorizer. After a failed logout it logs in again only if
		 * the user is no longer authorized. Every outcome of the re-authorization clears WebView
		 * history and runs authLogin, so the back key cannot return to pages from the old session.
		 */
		@Override
		public void onLogout(final CommandInterface commandInterface, final JSONObject params) {
			Injector.getInstance(IAuthorizer.class).logout(WebViewAppActivity.this,
					new Authorizer.LogoutListener() {
						@Override
						public void onLogout() {
						}

						@Override
						public void onError() {
							// 認証の状態をチェックする
							if (!Authorizer.isAuthorized()) {
								mWebView.clearHistory();
								authLogin();
							}
						}

						@Override
						public void onCancel() {
						}
					},
					new Authorizer.AuthorizeListener() {
						@Override
						public void onAuthorized() {
							mWebView.clearHistory();
							authLogin();
						}

						@Override
						public void onError() {
							mWebView.clearHistory();
							authLogin();
						}

						@Override
						public void onCancel() {
							mWebView.clearHistory();
							authLogin();
						}
					},
					null);
		}

		/**
		 * The work is posted to the UI thread because it stops WebView loading and starts the
		 * upgrade flow.
		 */
		@Override
		public void onNeedUpgrade(final CommandInterface commandInterface, final JSONObject params) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mWebView.stopLoading();
					// Grade 0 is used when "target_grade" is absent or not an integer.
					int targetGrade = 0;
					if (params.has("target_grade")) {
						try {
							targetGrade = Integer.parseInt(params.getString("target_grade"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// serviceCode stays null when "service_code" is absent.
					String serviceCode = null;
					try {
						serviceCode = params.getString("service_code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Injector.getInstance(IAuthorizer.class).upgrade(getApplicationContext(), targetGrade, serviceCode, new Authorizer.UpgradeListener() {
						@Override
						public void onUpgrade() {
							// After an upgrade, the session id is refreshed before answering. The
							// page sees success only if that refresh also succeeds.
							new Session().refreshSessionId(getApplicationContext(), new OnResponseCallback<String>() {
								@Override
								public void onSuccess(int responseCode, HeaderIterator headers, String response) {
									callbackResult(params, true);
								}
								@Override
								public void onFailure(int responseCode, HeaderIterator headers, String response) {
									callbackResult(params, false);
								}
							});
						}
						@Override
						public void onCancel() {
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									callbackResult(params, false);
								}
							});
						}
						@Override
						public void onError() {
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									callbackResult(params, false);
								}
							});
						}
					}, null);
				}
				// The reply is {"result": "success" or "fail"}, plus "callback_url" copied from
				// the request on success only. A missing "callback" key throws here and no reply
				// is sent.
				private void callbackResult(final JSONObject params, boolean isSuccess) {
					try {
						JSONObject json = new JSONObject();
						json.put("result", isSuccess ? "success" : "fail");
						if (isSuccess && params.has("callback_url")) {
							json.put("callback_url", params.getString("callback_url"));
						}
						commandInterface.executeCallback(params.getString("callback"), json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * Shows a dialog for resending a pending deposit order and maps its four outcomes to
		 * "noreceipt", "completed", "cancelled" and "failure" for the page's callback.
		 */
		@Override
		public void onConfirmDepositOrderSending(final CommandInterface commandInterface, final JSONObject params) {
			String callback;
			try {
				callback = params.getString("callback");
			} catch (JSONException e) {
				GLog.printStackTrace(TAG, e);
				// Without a callback name no answer could be delivered, so the dialog is not shown
				// at all.
				return;
			}
			String appid = params.optString("applicationId");
			Deposit.showResendingOrderDialog(mWebView.getContext(), appid, new Deposit.ResendingOrderListener() {
				@Override
				public void onNotFound() {
					JSONObject result = new JSONObject();
					try {
						result.put("result", "noreceipt");
						commandInterface.executeCallback(callback, result);
					} catch (JSONException e) {
						GLog.printStackTrace(TAG, e);
					}
				}
				@Override
				public void onCompleted() {
					JSONObject result = new JSONObject();
					try {
						result.put("result", "completed");
						commandInterface.executeCallback(callback, result);
					} catch (JSONException e) {
						GLog.printStackTrace(TAG, e);
					}
				}
				@Override
				public void onCancelled() {
					JSONObject result = new JSONObject();
					try {
						result.put("result", "cancelled");
						commandInterface.executeCallback(callback, result);
					} catch (JSONException e) {
						GLog.printStackTrace(TAG, e);
					}
				}
				@Override
				public void onFailed() {
					JSONObject result = new JSONObject();
					try {
						result.put("result", "failure");
						commandInterface.executeCallback(callback, result);
					} catch (JSONException e) {
						GLog.printStackTrace(TAG, e);
					}
				}
			});
		}
	}

    /**
     * Request code for the login screen: (Integer.MAX_VALUE - 5) * random + 5, computed once per
     * class load. It lies between 5 and Integer.MAX_VALUE, so it never equals the migration code
     * 1.
     */
    private static final int WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN = (int)((Integer.MAX_VALUE - 10 / 2) * Math.random() + 10 / 2);
    private static final int WEBVIEWAPPSDK_REQUEST_MIGRATION = 1;

    /**
     * Each handler is created on its own looper thread in onCreate and stays null until that
     * thread has run.
     */
    private Handler soundBgmEventHandler;
    private Handler soundSeEventHandler;

    /**
     * Number of sound effects that can play at the same time.
     */
    private final int WA_MAX_SE_MANAGER = 4;

    /**
     * The current music track. Only code running on the music thread replaces or clears it, and it
     * becomes null after a stop or a failed start.
     */
    private WebViewAppSoundManager mSoundManager = null;
    private WebViewAppSoundManager[] mSEManagers = new WebViewAppSoundManager[WA_MAX_SE_MANAGER];

    /**
     * Set and cleared on the music thread by onPause and onResume, so it is read in order with the
     * sound commands.
     */
    private boolean isActivityBackground = false;

    private Handler mUiHandler = null;

    /**
     * Static, so the bars are shared by every instance of this activity. They are added in
     * onCreate and removed in onDestroy.
     */
    protected static WebViewAppCustomBarBase mTopCustomBar = null;
    protected static WebViewAppCustomBarBase mBottomCustomBar = null;

    protected WebViewAppWebView mWebView = null;
    protected TextView mMarginArea = null;
    protected TextView mCurrentUrlViewer = null;

    /**
     * When enabled, WebView timers are paused in onStop (for authorized users) and resumed in
     * onStart.
     */
    private boolean mIsEnableStopJSTimerInBackground = Boolean.parseBoolean(CoreData.get("enableStopJSTimerInBackground", "false"));

    /**
     * When true, startWebApplication posts generated form data instead of loading the home URL.
     */
    private boolean isPostType = false;
    private boolean isDeposit = false;
    private OnCommandListener mCmdListener = null;

	/**
	 * The order matters: the layout must be set before views are looked up, and cookies must be
	 * set before the first page load, which authLogin may start. The two sound threads are started
	 * last.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Track activity.
        GreePlatform.activityOnCreate(this, true);
        // Mark this as launched from entry.
        GreePlatform.setOption("isLaunchFromEntry", "true");

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setup view, webview and webviewclient.
        final int layoutId = getWebViewAppLayoutResource();
        setContentView(layoutId);

        mWebView = (WebViewAppWebView)findViewById(R.id.webView);
        // Script on the page can call onReloadPopupLocal through this name. It goes back in
        // history, or restarts the app when there is no history to go back to.
        mWebView.addJavascriptInterface(new Object() {
        	@JavascriptInterface
            public void onReloadPopupLocal() {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	// Start WebView if there is no history to go back to.
                    	if (!mWebView.canGoBack()) {
                    		startWebApplication();
                    	} else {
                    		mWebView.goBack();
                    	}
                    }
                });
            }
		}, "GreePlatformSDK");

        // Subclasses supply the optional bars. Each gets the WebView and is placed in its
        // container from the layout.
        mTopCustomBar = getTopCustomBar();
        if(mTopCustomBar != null) {
            mTopCustomBar.setWebView(mWebView);
            LinearLayout ll = (LinearLayout) findViewById(R.id.top_custombar);
            ll.addView(mTopCustomBar);
        }

        mBottomCustomBar = getBottomCustomBar();
        if(mBottomCustomBar != null) {
            mBottomCustomBar.setWebView(mWebView);
            LinearLayout ll = (LinearLayout) findViewById(R.id.bottom_custombar);
            ll.addView(mBottomCustomBar);

            mMarginArea = (TextView)findViewById(R.id.margin_layout);
            // The bottom margin is scaled by the display scale, so a margin of 50 on a 2.0 display
            // sets a height of 100 pixels.
            mMarginArea.setHeight( (int)(getWebViewBottomMargin() * WebViewAppUtil.getDisplayScale(this)));
        }

        mCurrentUrlViewer = (TextView)findViewById(R.id.currentUrl);

        // Created on the main thread, so runnables posted to mUiHandler run on the UI thread.
        mUiHandler = new Handler();

        setWebViewCookie();

        // Post mode is on by default when "firstPageURL" is configured. A configured
        // "enableSamplePost" overrides that either way; for example, "false" turns post mode off
        // even with a first page URL.
        isPostType = !CoreData.get("firstPageURL", "").equals("");
		isPostType = Boolean.valueOf(CoreData.get("enableSamplePost",
				Boolean.toString(isPostType)));

        setUpWebView();

        if (!Url.isProduction()) {
            mCurrentUrlViewer.setVisibility(View.VISIBLE);
        }

        // Only the current-URL label is shown outside production.
        registerForContextMenu(mWebView);

        // authorize by Player infomation
        authLogin();

        // On older releases, a receiver for screen unlock resumes the music that onResume skipped
        // while the screen was locked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(mReceiver, intentFilter);
        }

        // Each thread prepares a looper, publishes its handler and then loops until onDestroy
        // posts a quit.
        new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				soundBgmEventHandler = new Handler();
				Looper.loop();
			}
        }).start();

        new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				soundSeEventHandler = new Handler();
				Looper.loop();
			}
        }).start();
	}

    /**
     * The handler can still be null if the music thread has not started, and then music is left as
     * it is.
     */
    @Override
    public void onPause() {
    	super.onPause();

    	if (soundBgmEventHandler == null) {
    		return;
    	}
    	soundBgmEventHandler.post(new Runnable() {
			@Override
			public void run() {
		    	isActivityBackground = true;

		    	if (null != mSoundManager) {
		        	// The current volume is kept as the fade-in target, so the fade-in in onResume
		        	// or the unlock receiver returns to the level heard before pausing.
		        	mSoundManager.soundSetFadeInTargetVolume(mSoundManager.getCurrentLeftVolume()
		        			, mSoundManager.getCurrentRightVolume());
					mSoundManager.setFadeOutDuration(1.0F);

					mSoundManager.soundFadeOut();
		    		mSoundManager.soundPause();
		    	}
			}
    	});
    }

    /**
     * Resumption is skipped while the screen is locked. On older releases the unlock receiver
     * resumes it instead.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (soundBgmEventHandler != null) {
	    	soundBgmEventHandler.post(new Runnable() {
				@Override
				public void run() {
					isActivityBackground = false;

					if (!WebViewAppUtil.isLocked(WebViewAppActivity.this)) {
				    	if (null != mSoundManager) {
							// The music restarts silent and fades in over 1.0 to the target that
							// onPause stored.
							mSoundManager.soundSetVolume(0, 0);
							mSoundManager.setFadeInDuration(1.0F);

				    		mSoundManager.soundResume();
							mSoundManager.soundFadeIn();
				    	}
					}
				}
	    	});
        }
    }

	/**
	 * Resumes the WebView timers that onStop paused.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (mIsEnableStopJSTimerInBackground) {
			mWebView.resume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Timers are paused only for authorized users, so the login flow keeps running in the
		// background.
		if (mIsEnableStopJSTimerInBackground) {
			if (Authorizer.isAuthorized()) {
				mWebView.pause();
			}
		}
	}
    /**
     * The receiver is unregistered under the same version check that registered it. The bars are
     * removed from their containers because the fields are static.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	unregisterReceiver(mReceiver);
        }

        if(mTopCustomBar != null) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.top_custombar);
            ll.removeView(mTopCustomBar);
        }

        if(mBottomCustomBar != null) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.bottom_custombar);
            ll.removeView(mBottomCustomBar);
        }

        // release the sounds on their own threads, then end those threads
        Runnable releaseSounds = new Runnable() {
            @Override
            public void run() {
                WebViewAppSoundManager.releaseAll();
                // Runs on whichever sound thread got this runnable, so myLooper is that thread's
                // looper and quitting it ends the thread.
                Looper.myLooper().quit();
            }
        };
        // The same runnable goes to both threads, and each one stops its own looper.
        if (soundBgmEventHandler != null) {
            soundBgmEventHandler.post(releaseSounds);
        }
        if (soundSeEventHandler != null) {
            soundSeEventHandler.post(releaseSounds);
        }
    }

    /**
     * On screen unlock, music resumes with a 1.0 fade-in from silence, but only if the activity is
     * in the foreground.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
			if (i.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				soundBgmEventHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null!= mSoundManager) {
							if (!isActivityBackground) {
								mSoundManager.soundSetVolume(0, 0);
								mSoundManager.setFadeInDuration(1.0F);

								mSoundManager.soundResume();
								mSoundManager.soundFadeIn();
							}
						}
					}
				});
			}
        }
    };

    /**
     * A deep link that arrives while the activity exists is loaded at once if checkIntent accepts
     * it.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    /**
     * Handles two results: the migration screen, whose close message may carry a callback URL to
     * load, and the login screen, which either starts the web app or closes this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode , Intent data){
        CloseMessage msg;
        String message_data;
        String callbackurl;

        // The migration code is tested first. The login request code is random but never 1, so the
        // two branches cannot overlap.
        if (requestCode == WEBVIEWAPPSDK_REQUEST_MIGRATION) {
            if(resultCode == RESULT_OK) {
                if (data != null) {
                    msg = (CloseMessage) data
                            .getSerializableExtra("CloseMessage");
                }else{
                    msg = null;
                }
                if(msg != null) {
                    message_data = msg.getData();
                    callbackurl = CloseMessage.getCallbackUrl(message_data);
                    if(!TextUtils.isEmpty(callbackurl)){
                        mWebView.loadUrl(WebViewAppInfo.getAppropriateURL(callbackurl));
                    }
                }
            }
        } else if (requestCode == WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN) {
            // openLoginScreen hid the activity, so it is made visible again before the app starts.
            if(resultCode == RESULT_OK) {
                setVisible(true);
                // 認証成功
                startWebApplication();
            }else{
                // 認証失敗
                finish();
            }
        }
    }

    /**
     * Back first walks the WebView history. Only when there is none does the default handling
     * apply, which normally closes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(mWebView.canGoBack()){
                mWebView.goBack();
                ret = true;
            }else{
                ret = super.onKeyDown(keyCode, event);
            }
        }else{
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * WebViewAppWebViewClient.OnWebViewClientListener.
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Shows the URL in the debug label and tells each bar that has a WebView attached.
        mCurrentUrlViewer.setText(url);
        if (mTopCustomBar != null && mTopCustomBar.hasWebView()) {
            mTopCustomBar.onPageLoadStarted(url);
        }
        if (mBottomCustomBar != null && mBottomCustomBar.hasWebView()) {
            mBottomCustomBar.onPageLoadStarted(url);
        }
    }

    /**
     * Each bar that has a WebView attached is told the load has finished.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (mTopCustomBar != null && mTopCustomBar.hasWebView())
            mTopCustomBar.onPageLoadFinished(url);
        if (mBottomCustomBar != null && mBottomCustomBar.hasWebView())
            mBottomCustomBar.onPageLoadFinished(url);
    }

    /**
     * Load errors are passed to each bar that has a WebView attached, with the error code,
     * description and failing URL.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (mTopCustomBar != null && mTopCustomBar.hasWebView())
            mTopCustomBar.onPageLoadError(errorCode, description, failingUrl);
        if (mBottomCustomBar != null && mBottomCustomBar.hasWebView())
            mBottomCustomBar.onPageLoadError(errorCode, description, failingUrl);
    }

    /**
     * A login error or cancel from the WebView client closes the activity.
     */
    @Override
    public final void onLoginError() {
        finish();
    }

    @Override
    public final void onLoginCancel() {
        finish();
    }

    /**
     * A URL from the login result is loaded after refreshing the cookies. Without one, the normal
     * start path is taken.
     */
    @Override
    public void onLoginSuccess(final String aUrl) {
        if (!TextUtils.isEmpty(aUrl)){
            setWebViewCookie();
            // Start WebView.
            mWebView.loadUrl(aUrl);
        }else{
            // do not exist aUrl.
            startWebApplication();
        }
    }

    /**
     * Open login screen.
     */
    private void openLoginScreen() {
        // The "loginType" option is upper-cased with Locale.US and resolved with valueOf, so
        // "type1" selects TYPE1. A value naming no LoginType constant makes valueOf throw.
        String typestr = CoreData.get("loginType", WebViewAppLoginActivity.LoginType.DEFAULT.name());
        WebViewAppLoginActivity.LoginType loginType = WebViewAppLoginActivity.LoginType.valueOf(typestr.toUpperCase(Locale.US));

        switch(loginType) {
        case TYPE1:
            callAuthorize();
            break;
        case DEFAULT:
        default:
            Intent contentActivity = new Intent(WebViewAppActivity.this, WebViewAppLoginActivity.class);
            startActivityForResult(contentActivity, WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN);
            // The activity is hidden while the login screen is up; onActivityResult shows it again
            // on success or finishes otherwise.
            setVisible(false);
            break;
        }
    }

    /**
     * Authorizes through the SDK flow and starts the web app on success. An error or cancel closes
     * the activity.
     */
    private void callAuthorize() {
        Authorizer.authorize(WebViewAppActivity.this, new Authorizer.AuthorizeListener() {
            public void onAuthorized() {
                startWebApplication();
            }
            public void onError() {
                finish();
            }
            public void onCancel() {
                finish();
            }
        }, new Authorizer.UpdatedLocalUserListener() {
            public void onUpdateLocalUser() {
                // this is callback after updateLocalUser call.
            }
        });
    }

    /**
     * Authorize if needed, then start the web application.
     */
    private void authLogin() {
        if (!Authorizer.isAuthorized()) {
            // Reauthorize with a stored access token, otherwise show the login screen.
            String atoken = Authorizer.getOAuthAccessToken();
            // A stored access token means the SDK authorization can be tried directly; an empty or
            // null token goes to the login screen.
            if (!TextUtils.isEmpty(atoken) && atoken.length() > 0) {
                callAuthorize();
            } else {
                openLoginScreen();
            }
        } else {
            startWebApplication();
        }
    }

    /**
     * Builds the first request from PostdataGenerator. initialize must be called before
     * setupParams, and both must run before the URL and body are read.
     */
    private void postWebApplication() {
		PostdataGenerator pg = new PostdataGenerator();

		pg.initialize(this);
		pg.setupParams();

		mWebView.postUrl(pg.getPostUrl(), pg.getPostdataByte());
    }

    /**
     * Cookies are set again before every start. A valid deep link in the launching intent takes
     * priority over the home page.
     */
    private void startWebApplication() {
        setWebViewCookie();

        // checkIntent already loads the deep-link URL when it returns true, so the default start
        // is skipped then.
        if (!checkIntent(getIntent())) {
            mWebView.stopLoading();

            if (isPostType) {
                postWebApplication();
            } else {
                mWebView.loadUrl(getHomeUrl());
            }
        }
    }

    /**
     * Returns true and loads the link only when the intent data starts with an accepted prefix,
     * the "greeArgs" extra is valid JSON holding a non-empty http URL, and checkPermittedURI
     * accepts it. Any other case returns false and changes nothing.
     */
    private boolean checkIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        Uri intentUri = intent.getData();

        if (intentUri == null) {
            return false;
        }
        String intentString = intentUri.toString();
        // Both prefixes end in "://start", so only the start path of either scheme is accepted.
        if (!intentString.startsWith(GREEAPP_SCHEME)
                && !intentString.startsWith(GREEAPPOPEN_SCHEME)) {
            return false;
        }

        String greeArgs = intent.getStringExtra("greeArgs");
        if (greeArgs == null) {
            return false;
        }

        // Unparsable extras leave greeInfo null, so no URL is found and false is returned.
        JSONObject greeInfo = null;
        try {
            greeInfo = new JSONObject(greeArgs);
        } catch (JSONException e) {
        }

        String url = null;
        if (greeInfo != null) {
            try {
                if (greeInfo.has(".url")
                        && !TextUtils.isEmpty(greeInfo.getString(".url"))) {
                    url = greeInfo.getString(".url");
                }
                // "url" is read after ".url", so it wins when both are non-empty: {".url": A,
                // "url": B} loads B.
                if (greeInfo.has("url")
                        && !TextUtils.isEmpty(greeInfo.getString("url"))) {
                    url = greeInfo.getString("url");
                }
            } catch (JSONException e) {
            }
        }
        // Only URLs that checkHttpScheme accepts are loaded.
        if (url == null || !WebViewAppInfo.checkHttpScheme(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        // The link is loaded only if checkPermittedURI allows it.
        if (uri == null || !checkPermittedURI(uri)) {
            return false;
        }

        mWebView.stopLoading();
        mWebView.loadUrl(getAppropriateURL(uri.toString()));
        return true;
    }

    /**
     * Subclasses may supply another layout, but it must contain the view ids that onCreate looks
     * up.
     */
    protected int getWebViewAppLayoutResource() {
        return R.layout.webviewapp_layout;
    }

    /**
     * Subclasses may return their own client, but setUpWebView casts it to
     * WebViewAppWebViewClient, so it must be one.
     */
    protected WebViewClient getCustomWebViewClient() {
        return new WebViewAppWebViewClient(getApplicationContext(), null);
    }

    protected WebChromeClient getCustomWebChromeClient() {
        return new WebViewAppWebChromeClient(this, null);
    }

    private String getHomeUrl() {
    	return WebViewAppInfo.getGreePfUrl();
    }

    private String getAppropriateURL(final String aUrl) {
    	return WebViewAppInfo.getAppropriateURL(aUrl);
    }

    /**
     * Hook for subclasses to restrict deep-link targets. The base version permits every URI.
     */
    protected boolean checkPermittedURI(Uri uri) {
        return true;
    }

    /**
     * Wires the WebView: the command listener, touch and focus hooks, the web and chrome clients,
     * and a migration listener. The client's listener is set last so page events reach this
     * activity.
     */
    private void setUpWebView() {
        mWebView.setUp();

        final WebViewAppWebViewClient client = (WebViewAppWebViewClient)getCustomWebViewClient();
        mCmdListener = new OnCommandListener();

        // Every touch-down turns on the client's network check.
        mWebView.setInternalListener(new WebViewAppWebView.OnInternalTouchListener() {
			public void onInternalTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					client.setNetworkCheck(true);
				}
			}

			public void onInternalWindowFocusChanged(boolean hasFocus) {
				if (hasFocus) {
					mWebView.clearFocus();
					mWebView.requestFocus();
				}

				// デポジット画面から戻ってフォーカスが当たったらコールバックを実行する
				if (true == isDeposit) {
					// Regaining focus after the deposit popup is the signal that the deposit flow
					// has ended. The stored callback runs once, and the flag is cleared so a later
					// deposit request can open the popup again.
					if (hasFocus) {
						mCmdListener.executeCallbackAfterEvent();
						isDeposit = false;
					}
				}
			}
		});

        mWebView.setWebViewClient(client);
        mWebView.setWebChromeClient(getCustomWebChromeClient());
        mWebView.addNewListener(mCmdListener);

        // After a migration succeeds, or fails or is cancelled while the user is no longer
        // authorized, history is cleared, the dashboard closes and login runs again.
        Util.setMigrationResultListener(new Util.MigrationResultListener() {
        	@Override
            public void onSuccess() {
                mWebView.clearHistory();
                Dashboard.dismiss();
                authLogin();
            }
        	@Override
            public void onError() {
            	// 認証の状態をチェックする
            	if (!Authorizer.isAuthorized()) {
                    mWebView.clearHistory();
                    Dashboard.dismiss();
                    authLogin();
            	}
            }
        	@Override
            public void onCancel() {
            	// 認証の状態をチェックする
            	if (!Authorizer.isAuthorized()) {
                    mWebView.clearHistory();
                    Dashboard.dismiss();
                    authLogin();
            	}
            }
        });
        client.setListener(this);
        mWebView.setScrollContainer(false);
    }

    /**
     * Set some cookie.
     */
    private void setWebViewCookie() {
        // The sync manager instance is created before cookies are written.
        CookieSyncManager.createInstance(this);
        CookieManager cm = CookieManager.getInstance();
        // Three cookies are each written to both the main cookie domain and an external domain
        // from Url, then synced to storage.
        String cookie = "webviewiframe=off;";
        cm.setCookie(Url.getCookieDomain(), cookie);
        cm.setCookie(Url.getCookieExternalDomain("gree.jp"), cookie);
        cookie = "mdVersion=" + WebViewAppInfo.getVersion(this) + ";";
        cm.setCookie(Url.getCookieDomain(), cookie);
        cm.setCookie(Url.getCookieExternalDomain("gree.jp"), cookie);
        cookie = "mdName=" + WebViewAppInfo.getName() + ";";
        cm.setCookie(Url.getCookieDomain(), cookie);
        cm.setCookie(Url.getCookieExternalDomain("gree.jp"), cookie);
        CookieStorage.sync();
    }

    /**
     * Null-checked because the label exists only after onCreate.
     */
    protected final void setCurrentURLViewerVisibility(int visibility) {
        if (mCurrentUrlViewer != null) {
            mCurrentUrlViewer.setVisibility(visibility);
        }
    }

    /**
     * Subclasses override these to add custom bars; null means no bar.
     */
    protected WebViewAppCustomBarBase getTopCustomBar() {
        return null;
    }

    public WebViewAppCustomBarBase getBottomCustomBar() {
        return null;
    }

    /**
     * The bottom margin applies only when a bottom bar exists and is scaled by the display scale
     * in onCreate.
     */
    public int getWebViewBottomMargin() {
        return 0;
    }
}
