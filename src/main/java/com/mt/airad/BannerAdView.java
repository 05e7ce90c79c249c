package com.mt.airad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.json.JSONObject;

class BannerAdView extends RelativeLayout {
    private Activity context;
    private AirAD airAd;
    private ImageView primaryImage;//Image layer for the AirAD background image.
    private ImageView secondaryImage; //Image layer for the Frontline image (If we have one).
    private PageTransitioner transitioner; //Helper class that assists managing the WebViews on an AirAD.
    private HashMap<String,String> adData = null;
	private LayoutParams contentParams;//Layout parameters shared by the layers.
	private int width = 480;         //Desired width of the banner.
	private int height = 80;        //Desired height of the banner.
	private AdState adContext;

	protected BannerAdView(Activity context, AirAD airAd) {
		super(context);

		this.context = context;
		this.airAd = airAd;
		adContext = AdState.getInstance();
		transitioner = new PageTransitioner(context);
		initViews();  
	}
    
	/**
     * Assigned to the foreground image view to detect user click events.
     */
    private void onAdClicked() {

		if (adData == null)
			return;
		
		sendAdMessage(AdState.BANNER_CLICKED);
		
		Message msg = new Message(); 
        msg.obj = null;
        airAd.manager.displayHandler.sendMessage(msg);

		String action = adData.get("AA");
		
		if (action == null)
			return;

		String actionUrl = adData.get("AU");
		
		if (actionUrl == null)
			return;

		JSONObject jObject;
		String strMsg = null;
		String strSub = null;
		String strAddr = null;

		try {
			jObject = new JSONObject(actionUrl);
			strAddr = jObject.optString("ADDR", null);
			strSub = jObject.optString("SUB", null);
			strMsg = jObject.optString("BODY", null);
		} catch (Exception e) {
			return;
		}

		try {
			performAction(action, strAddr, strSub, strMsg);
		} catch (ActivityNotFoundException e) {
			AdLogger.logException(":" + strAddr);
		}

		adData = null;
		
    }
    
    protected void performAction(String action,String address,String subject,String message){

		if (action.equals("0")) {// open url

			if (address != null) {
             	Intent openUrlActivity = new Intent();
				openUrlActivity.setClass(context, MultiAD.class);
				openUrlActivity.putExtra("adURL", adData.get("HN")+address);
				openUrlActivity.putExtra("adID", adData.get("ID"));
				context.startActivity(openUrlActivity);

			}

		} else if (action.equals("1")) { // call
			if (address != null && AdState.simDetected) {
				Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("tel:" + address));
				context.startActivity(callIntent);
				airAd.manager.showAd(adData.get("ID"));
				
			}
			else{
				AdLogger.logException(":SIM Card is not available ");
			}
			
		} else if (action.equals("2") && AdState.simDetected) { // sms
            
			if (address != null  && message != null) {
			Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("smsto:" + address));
			smsIntent.putExtra("sms_body", message);
			context.startActivity(smsIntent);
			airAd.manager.showAd(adData.get("ID"));
			}
		else{
			AdLogger.logException(":SIM Card is not available");
		}
		} else if (action.equals("3")) {
			// email
			if (address != null && message != null && subject != null) {
				Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("mailto:" + address + "?subject=" + Uri.encode(subject)+"&body="+Uri.encode(message)));
				context.startActivity(emailIntent);
				airAd.manager.showAd(adData.get("ID"));
				}
			else{
				AdLogger.logException("");
			}

		} else if (action.equals("4")) {
            
			if (address != null) {
				Intent viewIntent;
				try {
					viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
				context.startActivity(viewIntent);
				airAd.manager.showAd(adData.get("ID"));
				} catch (Exception e) {
					
					AdLogger.logException("");
				}
			}

		} else if (action.equals("5")) {
			if (address != null) {
				Intent visitAppStore = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
				context.startActivity(visitAppStore);
				airAd.manager.showAd(adData.get("ID"));
				
			}else{
				AdLogger.logException("");
			}

		}
	  
    }
    
    /**
     * Attaches a page to the view hierarchy.
     * @param webView content to attach, or null.
     */
    private void attachWebView(WebView webView){
    	if(getChildCount()>3)
    		this.removeViewAt(1);
        if(webView != null){
            if(getChildCount() == 3 && getChildAt(1).getVisibility() != VISIBLE)
                this.removeViewAt(1);
            BannerAdView parent = (BannerAdView)webView.getParent();
            if(parent != null)
                parent.removeView(webView);
            
            this.addView(webView,getChildCount() - 1, contentParams);
        }
    }

    /**
     * Updates the visible content of this banner.
     * @param webView web view with the currently active HTML page, or null.
     */
    private void showWebView(WebView webView){
        
        //Without a web view, clear the images if the background auto-hides.
        if(webView == null){
            if(airAd.backgroundAutoHidden){
            	primaryImage.setImageBitmap(null);
            	secondaryImage.setImageBitmap(null);
            }
        }else{
        	setImage(1);
	        setImage(2);
	    }

        //Add the content to the hierarchy.
        attachWebView(webView);

        //Switch to the new content.
        if(webView == null){
            transitioner.switchToPage(context, this);
            adData = null;
        }else{
            boolean reload = adData != null && "1".equals(adData.get("BT"));
            transitioner.switchToPageWithReload(context,this, reload);
            if(adData != null){
            	airAd.manager.showBanner(adData.get("ID"));
            }
        }
        
        
    }
    
    /**
     * Sets the stored banner image on the given layer and stretches it to fit.
     *
     * @param layer 1 for the background layer, 2 for the foreground layer.
     */
    protected void setImage(int layer){
    	if(layer == 1){
    		primaryImage.setImageBitmap(AdState.bannerBgImage);
    		primaryImage.setScaleType(ImageView.ScaleType.FIT_XY);
		} else if(layer == 2){
			secondaryImage.setImageBitmap(AdState.bannerFgImage);
            secondaryImage.setScaleType(ImageView.ScaleType.FIT_XY);
		}
    }
    
    /**
     * Initializes the image layers of the banner.
     */
	private void initViews() {

		primaryImage = new ImageView(context); 
        secondaryImage = new ImageView(context);

		secondaryImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAdClicked();
			}
		});

		//Figure out the width and height of this banner in pixels.
		final float density = context.getResources().getDisplayMetrics().density;
        width = (int)(320 * density);
        height = (int)(54 * density);
        contentParams = new LayoutParams(width,height);

        //Add the image layers.
        this.addView(primaryImage, contentParams);
        this.addView(secondaryImage, contentParams);

       airAd.setLayoutParams(new LayoutParams(width, height));
       airAd.removeAllViews();
       airAd.addView(this);
	}
	
	protected void showAd(WebView webView,HashMap<String,String> data) {

		adData = data;
		showWebView(webView);
	}
	
	protected void sendAdMessage(int what) {
    	Message msg = new Message();
    	msg.what = what;
    	airAd.handler.sendMessage(msg);
    }
}
