/*
 * Shows an ad page full screen in a WebView that slides up from the bottom and slides back down
 * when closed. onCreate builds the web view, the close button and the layout in that order, then
 * loads the URL passed in the launching intent's "adURL" extra. Page and progress callbacks drive
 * the progress bar and reveal the close button, and each lifecycle step is posted as a message
 * code to the current AirAD's handler. The progressBar and dismissed fields together record the
 * outcome: the bar becomes null once loading reaches 100% or the ad is closed, and dismissed marks
 * a close during loading or a load error.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * The class responsible for showing AirAD ads in a fullscreen web view.
 * It has a close button for users to close the ad.
 */
public class MultiAD extends Activity{
		
	private WebView webView;
	private Animation showAnimation;
	private Animation hideAnimation;
	private RelativeLayout rootLayout;
	private ImageButton closeButton;
	private ImageView cornerImage;
	private AdManager adManager;
	private ProgressBar progressBar;
	private boolean dismissed = false;
	private String adId = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, which happens later in setupLayout;
		// Android rejects the call after content is set.
		this.hideTitleBar();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		adManager = AdManager.getExistingInstance();
		
		// Order matters: setupLayout adds webView and closeButton to the root layout, so both must
		// already exist.
		setupWebView();
        setupCloseButton();
        setupLayout();
		
		Intent intent = getIntent();
		adId = intent.getStringExtra("adID");
		String adURL = intent.getStringExtra("adURL");
		loadAd(adURL);
	}
	
	protected void loadAd(String adURL) {
		
		// Without a URL there is nothing to show, so the activity ends before any lifecycle
		// message is sent.
		if (adURL == null) {
			finish();
			return;
		}
		
		sendAdMessage(AdState.CONTENT_WILL_SHOW);
		
		webView.loadUrl(adURL);
		
		// rootLayout was left GONE by setupLayout, which is the state slideInView needs in order
		// to animate.
		slideInView(rootLayout);
		
		webView.setFocusableInTouchMode(true);
		webView.requestFocus();
	}
	
	private void hideTitleBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	private RelativeLayout createProgressLayout() {
				
		Display display = getWindowManager().getDefaultDisplay();
		
		RelativeLayout progressBarRelativeLayout = new RelativeLayout(this);
		progressBar = new ProgressBar(this);
		
		// Reflection clears a private flag that would keep the bar indeterminate; the second field
		// name is tried only when the first call reports false.
		if (!ReflectionUtil.setFieldValue(progressBar, "mIndeterminateOnly", Boolean.FALSE)) {
			ReflectionUtil.setFieldValue(progressBar, "mOnlyIndeterminate", Boolean.FALSE);
		}

		progressBar.setIndeterminate(false);
		progressBar.setProgressDrawable(this.getResources().getDrawable(android.R.drawable.progress_horizontal));
		progressBar.setIndeterminateDrawable(this.getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));			
		progressBar.setMinimumHeight(20);
		progressBar.setMax(100);
		progressBar.setVisibility(View.GONE);
		
		// The bar spans two thirds of the display width, centred by one-sixth margins, and sits a
		// third of the screen height above the bottom; a 480 px wide display gives a 320 px bar
		// with 80 px side margins.
		RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(2*display.getWidth()/3, 10);
		progressBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		progressBarLayoutParams.setMargins(display.getWidth()/6, 0, display.getWidth()/6, display.getHeight()/3);
		progressBarRelativeLayout.addView(progressBar, progressBarLayoutParams);
		
		return progressBarRelativeLayout;
	}
	
    private RelativeLayout createCornerLayout() {
    	
    	RelativeLayout cornerImageRelativeLayout = new RelativeLayout(this);
		cornerImage = new ImageView(this);
		cornerImage.setImageBitmap(AdState.adCornerImage);
		
		RelativeLayout.LayoutParams cornerImageLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		cornerImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cornerImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	
		cornerImageRelativeLayout.addView(cornerImage, cornerImageLayoutParams);
		
		return cornerImageRelativeLayout;
				
	}
	
	
	private void setupWebView() {		
        webView = new WebView(this);   
        
        webView.addView(createProgressLayout(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            
        // The view stays disabled until onPageFinished enables it.
        webView.setEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Schemes for mail, maps, phone, market, SMS and content URIs go to an outside
				// activity; a missing handler is only logged. Every other URL is loaded in this
				// same view, and returning true in both branches means the WebView never navigates
				// on its own.
				if (url.startsWith("mailto:") || url.startsWith("geo:")
						|| url.startsWith("tel:") || url.startsWith("market:")
						|| url.startsWith("smsto:") || url.startsWith("sms:")
						|| url.startsWith("content:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						AdLogger.logException(url);
					}
					return true;
				} else {
					view.loadUrl(url);
					return true;
				}
			}

			// This can run for more than one page; showCloseButton checks visibility, so repeated
			// calls do nothing extra.
			public void onPageFinished(WebView view, String url) {
				showCloseButton();
				getWebView().setEnabled(true);
				sendAdMessage(AdState.CONTENT_LOAD_FINISHED);
				super.onPageFinished(view, url);
			}

			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				// Marking a load error as dismissed stops hideProgress from reporting the ad as
				// shown and stops onDestroy from notifying the manager.
				dismissed = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			public void onPageStarted (WebView view, String url, Bitmap favicon) {
				showProgress();
				super.onPageStarted(view, url, favicon);
			}
		    
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			 
			public void onProgressChanged(WebView view, int newProgress) {

				if (getProgressBar() != null) {
					// At 100 the bar is filled and then hidden; hideProgress nulls the field, so
					// later progress callbacks skip the bar through the null check.
					if (newProgress == 100) {
						getProgressBar().setProgress(newProgress);
						hideProgress();
					} else {
						getProgressBar().setProgress(newProgress);
					}
				}

				super.onProgressChanged(view, newProgress);
			}

		});
		
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {

				Uri file = Uri.parse(url);
				Intent downloadIntent = new Intent(Intent.ACTION_VIEW, file);
				startActivity(downloadIntent);
			}
		});
	}

	/**
	 * Set up the close button.
	 */
	private void setupCloseButton() {
		closeButton = new ImageButton(this);
		// A fully transparent background leaves only the close bitmap visible.
		closeButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeAd();
			}
		});
	}

	/**
     * Set up the overall layout of the fullscreen ad web view.
     */
    private void setupLayout() {
        rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(webView, new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    		
        // A 40 by 40 pixel button placed 10 pixels in from the top-right corner, invisible until a
        // page finishes and a close image exists.
        RelativeLayout.LayoutParams closeButtonParams =
		new RelativeLayout.LayoutParams(40, 40);
    		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    		closeButtonParams.topMargin = 10;
    		closeButtonParams.rightMargin = 10;
    		
    		closeButton.setVisibility(View.INVISIBLE);
    		rootLayout.addView(closeButton, closeButtonParams);
    		
    		// Add corner image layout to the main layout
    		rootLayout.addView(createCornerLayout(), new ViewGroup.LayoutParams (
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    		
            setContentView(rootLayout, new ViewGroup.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starting GONE matters: slideInView only animates from GONE and slideOutView only from
        // VISIBLE.
        rootLayout.setVisibility(View.GONE);
    }
    
    /**
     * Show the close button image.  If the image is not available, do not show the button.
     */
    private void showCloseButton() {
    		if (closeButton.getVisibility() != View.VISIBLE) {
    			// With no close image the button never appears; the back key still closes the ad
    			// through onKeyDown.
    			if(AdState.closeImage != null) {
    				closeButton.setImageBitmap(AdState.closeImage);
    				closeButton.setVisibility(View.VISIBLE);
    			}
    		}
    }

    /**
     * Show progress.
     */
    private void showProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			Animation showProgress = new AlphaAnimation(0, 1);
			showProgress.setDuration(800);
			progressBar.startAnimation(showProgress);
		}
    }
    
    /**
     * Hide progress.
     */
    private void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE); 
			Animation hideProgress = new AlphaAnimation(1, 0);
			hideProgress.setDuration(800);
			progressBar.startAnimation(hideProgress);
			// Nulling the field marks loading as complete and makes this block run at most once,
			// so showAd is called once per page load at most, and only if no close or error came
			// first.
			progressBar = null;
			
			if (!dismissed && adManager != null) {
				adManager.showAd(adId);
			}
		}
    }
    
    /**
     * Override the Android back and menu keys.
     */
    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
		// Back closes the ad and menu is swallowed; other keys still reach the superclass, but
		// false is returned whatever it decides.
		if (code == KeyEvent.KEYCODE_BACK) {
			closeAd();
			return true;
		} else if (code == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			super.onKeyDown(code, event);
			return false;
		}
	}
	
	/**
	 * A method triggered upon ad dismissal and close button clicking.
	 * 
	 */
	private void closeAd() {
		// Loading is stopped and the button made unclickable first so a second tap cannot repeat
		// the close. A non-null progressBar means the page never finished, so the close counts as
		// a dismissal. If any step throws, the activity finishes at once without the slide-out
		// animation.
		try {
			webView.stopLoading();
			closeButton.setClickable(false);
			if (progressBar != null) {
				progressBar = null;
				dismissed = true;
			}
			closeButton.setVisibility(View.GONE);
			sendAdMessage(AdState.CONTENT_WILL_DISMISS);
			//slide out the view and delegate the finish method after animation is done
			slideOutView(rootLayout);
		} catch (Exception e) {
			if (progressBar != null) {
				progressBar = null;
				dismissed = true;
			}
			finish();
		}
	}
    
    /**
     * Fly in the ad web view.
     */
	private void slideInView(View view) {
		if (view.getVisibility() == View.GONE) {
			view.setVisibility(View.VISIBLE);
			// Starts one full own height below its resting place (Y offset 1.0 relative to self)
			// and moves up to 0 over 400 ms; CONTENT_DID_SHOW is sent only when the animation
			// ends.
			showAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 
					0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, 
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f, 
					TranslateAnimation.RELATIVE_TO_SELF, 0f);
			showAnimation.setDuration(400L);
			showAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					sendAdMessage(AdState.CONTENT_DID_SHOW);
				}
			});
			view.startAnimation(showAnimation);
		}
	}
    
    /**
     * Fly out the ad web view.
     */
	private void slideOutView(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			// finish runs only after the slide-down ends and CONTENT_DID_DISMISS is sent; if the
			// view is not visible, finish runs at once and no DID_DISMISS message is sent.
			view.setVisibility(View.GONE);
			hideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 
					0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, 
					TranslateAnimation.RELATIVE_TO_SELF, 0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
			hideAnimation.setDuration(400L);
			hideAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					sendAdMessage(AdState.CONTENT_DID_DISMISS);
					finish();
				}
			});
			view.startAnimation(hideAnimation);
		} else {
			finish();
		}
	}
	
    private void sendAdMessage(int what) {	    	
    	Message msg = new Message();
    	msg.what = what;
    	// Messages are dropped when no AirAD is current.
    	AirAD currentAirAD = AdState.getInstance().getCurrentAirAD();
    	if (currentAirAD != null) {
    		currentAirAD.handler.sendMessage(msg);
    	}    	
    }

	@Override
	protected void onDestroy() {
		// The manager is told the show finished only when loading completed and the ad was neither
		// closed mid-load nor hit a load error.
		if (progressBar == null && !dismissed) {
			adManager.notifyAdShowFinished(adId);
		}
		
		// The web view's history and cache are cleared before it is destroyed; the manager's
		// rotation is reset to 0 after the superclass teardown.
		webView.clearHistory();  
	    webView.clearCache(true);
	    webView.destroy();
	    super.onDestroy();
	    adManager.resetRotation(0);
	}
	
    /**
     * Get the web view.
     * 
     * @return the web view object.
     */
    private WebView getWebView() {
    		return webView;
    }
   
    /**
     * Get the progress bar.
     * 
     * @return the progress bar object, or null once hidden.
     */
    private ProgressBar getProgressBar() {
    		return progressBar;
    }    
    
}
