/*
 * Drives the banner lifecycle through one shared instance: it calls the online endpoint, then
 * loops on timers that rotate preloaded ad WebViews into the current AirAD's banner. Work runs on
 * three java.util.Timer threads: event calls, rotation with preload, and location updates. WebView
 * creation and display go through loadHandler and displayHandler, which are bound to the
 * constructing thread. Ad parameters flow from requestAds into AdState, out through getCachedData
 * into a pooled WebView, and on to attachBanner once a rotation finds the page loaded. Result
 * codes from ad and event replies can restart the handshake through resetAndRetry or end
 * everything through close, which cancels all three timers.
 */
package com.mt.airad;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

class AdManager {
    private AirAD ad;
    private Timer onlineTimer;
    private Timer refreshTimer = null;
    private Timer eventTimer;
    private TimerTask refreshTask = null;
    /**
     * Shared by getInstance; close and the give-up paths in loadAds set it back to null, so a
     * later getInstance call builds a fresh manager.
     */
    private static AdManager instance = null;
    private PreferenceStore preferences;
    private AdState config;
    private LocationFetcher locationTracker;
    private AdResourceManager resourceLoader;
    private AdRequestBuilder requestBuilder;
    private final boolean debugMode = false;

    /**
     * WebView whose page loadHandler most recently started; rotateBanner treats a non-null tag on
     * it as loaded.
     */
    private WebView pendingWebView = null;
    private Handler loadHandler;
    protected Handler displayHandler;
    private Handler messageHandler;

    /**
     * Parameters of the last preload request, handed to the banner together with the view that
     * displayHandler receives.
     */
    private HashMap<String,String> pendingData = null;

    private WebView activeWebView;
    private Queue<WebView> webViewPool;
    /**
     * Set when a rotation finds nothing preloaded, so the next page finish rotates at once through
     * flushPending instead of waiting for the timer.
     */
    private boolean refreshPending = false;

    /**
     * The first caller's AirAD is the one kept; later calls get the existing manager whatever
     * AirAD they pass.
     */
    protected static AdManager getInstance(AirAD airAD){
        if (instance == null) instance = new AdManager(airAD);
        return instance;
    }

    protected static AdManager getExistingInstance(){
        return instance;
    }

    private AdManager(AirAD airAD){
        ad = airAD;
        preferences = PreferenceStore.getInstance(ad.activity);
        config = AdState.getInstance();
        locationTracker = new LocationFetcher(ad);
        eventTimer = new Timer();
        // As a daemon it does not keep the process alive; loadAds recreates it after resetAndRetry
        // has nulled it.
        refreshTimer = new Timer(true);// Daemon Timer

        // Handler() binds to the Looper of the thread running this constructor, so WebViews are
        // created and loaded there rather than on the timer threads that post these messages. The
        // URL is the host HN joined to the banner path BU of one ad entry.
        loadHandler = new Handler(){//Handles requests to load a new AdWebView
            public void handleMessage(Message msg) {
                HashMap<String, String> data = (HashMap<String,String>)msg.obj;
                pendingWebView = obtainWebView();
                pendingWebView.loadUrl(data.get("HN") + data.get("BU"));
            }
        };

        // rotateBanner posts here from the refresh timer thread, so attachBanner runs on the
        // Handler's thread.
        displayHandler = new Handler(){//Places a loaded AdWebView in the banner.
            public void handleMessage(Message msg) {
                WebView data = (WebView)msg.obj;
                attachBanner(data);
            }
        };

        init();

    }

    private void init(){
        AdLogger.logStart();

        resourceLoader = AdResourceManager.getInstance(ad);
        requestBuilder = new AdRequestBuilder(ad);

        // Without the MultiAD activity declared, init goes straight to close and no load is
        // scheduled.
        if(config.multiAdActivityDeclared)
            scheduleLoad(false);
        else
            close();
    }

    private void startLocationTimer(){
        // Cancelling first keeps a repeated handshake, such as one from resetAndRetry, from
        // leaving two location timers running.
        if(onlineTimer != null)
            onlineTimer.cancel();
        onlineTimer = new Timer();
        onlineTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // resetAndRetry and close clear paramsCached, which pauses location updates until
                // a new handshake succeeds.
                if(config.paramsCached)
                    locationTracker.updateLocation();
            }
        }, 0, 10*60*1000);// 十分钟定位一次
    }

    private void scheduleLoad(boolean isRetry){
        // Once close has nulled eventTimer, scheduling is skipped without any message.
        if(eventTimer == null) return;
        eventTimer.schedule(new TimerTask() { // Java定时任务，0表示立即执行
            @Override
            public void run() {
                loadAds(isRetry);
            }
        }, 0);
    }

    /**
     * Runs on the eventTimer thread, so its blocking network calls and sleeps stay off the thread
     * that owns the Handlers.
     */
    private void loadAds(boolean isRetry){
        HashMap<String,String> onlineInfo;

        if(refreshTimer == null)
            refreshTimer = new Timer(true);// Daemon Timer

        String appId = config.globalAppId;
        if(appId == null){
            AdLogger.logError("没有设置APPID！");
            return;
        }else if(appId.startsWith("-", 1) && !appId.startsWith("1")){
            AdLogger.logError("APPID不合法！");
            return;
        }

        onlineInfo = requestBuilder.fetchOnlineInfo(isRetry);

        // fetchOnlineInfo returns an empty map on no reply or a missing key, so this retries every
        // contentTimeout ms for as long as some live AirAD remains.
        while(onlineInfo.isEmpty()){
            try {
                AdLogger.logOnlineFailed();
                Thread.sleep(config.contentTimeout);
            } catch (InterruptedException e) {
            }

            if(config == null){
                instance = null;
                return;
            }

            // Finishing activities are popped from the AirAD stack; when none is left the method
            // gives up and only drops the instance, without calling close.
            while(config.getCurrentAirAD() != null && config.getCurrentAirAD().activity.isFinishing()){
                config.popAirAD();
            }

            if(config.getCurrentAirAD() == null) {
                instance = null;
                return;
            }

            onlineInfo = requestBuilder.fetchOnlineInfo(isRetry);
        }

        if(onlineInfo.get("MSG") != null)
            AdLogger.logInfo(onlineInfo.get("MSG"));

        // Only CF "1" continues. Every other code reports AIR_AD_FAILED and closes.
        if(onlineInfo.get("CF").equals("1")){
            // paramsCached is set before startLocationTimer because that timer's first run, at
            // delay 0, checks it and would otherwise skip the immediate location update.
            config.paramsCached = true;
            startLocationTimer();
            resourceLoader.handleResponse(onlineInfo.get("FV"), onlineInfo.get("RL"), onlineInfo.get("HN"));
            // The first rotation runs immediately; if the activity is focused and nothing is
            // preloaded yet, it takes the markPendingPreload path.
            scheduleRotation();

            // NU is stored so that the next online request's buildOnlineJson can decide whether to
            // resend the device fields.
            preferences.put("NU",onlineInfo.get("NU"));
        }else if(onlineInfo.get("CF").equals("5")){
            sendStatus(AdState.AIR_AD_FAILED);

            close();
        }else{
            sendStatus(AdState.AIR_AD_FAILED);

            close();
        }
    }

    private void scheduleRotation() {
        scheduleRotation(0);
    }

    /**
     * Cancelling the previous task keeps at most one rotation queued from here; rotateBanner
     * reschedules itself with requestTimeout, which makes this the rotation loop.
     */
    private void scheduleRotation(int delay) {
        if(refreshTimer == null) return;
        if(refreshTask != null)
            refreshTask.cancel();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                rotateBanner();
            }
        };
        refreshTimer.schedule(refreshTask, delay);
    }

    /**
     * Cancelling the whole timer also drops any preload queued by schedulePreload; the replacement
     * Timer is not a daemon.
     */
    protected void resetRotation(int delay) {
        if(refreshTimer == null) return;
        refreshTimer.cancel();
        refreshTimer = new Timer();
        scheduleRotation(delay);
    }

    /**
     * The next ad is preloaded 2000 ms after a view is shown, on the same timer as rotation.
     */
    private void schedulePreload() {
        if(refreshTimer == null) return;
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run(){
                preloadBanner();
            }
        },2000);
    }

    private void rotateBanner(){
        //Clear invalid AirAD instances
        while(config.getCurrentAirAD() != null && config.getCurrentAirAD().activity.isFinishing()) {
            config.popAirAD();
        }

        if(config.getCurrentAirAD() == null) { //All the AirAD instances are invalid.
            close();
            return;
        }

        // Three cases when focused: nothing pending yet, pending and loaded (tag set by
        // onPageFinished), or pending but not loaded. Every path re-arms the timer with
        // requestTimeout unless close ran above.
        if(isActivityFocused()) {
            if(pendingWebView == null) {
                Message msg = new Message();
                msg.obj = pendingWebView;
                displayHandler.sendMessage(msg);
                // Starts a preload with refreshPending set, so the page-finish callback rotates
                // straight away rather than after requestTimeout.
                markPendingPreload();
            } else {
                //Loaded
                if (pendingWebView.getTag() != null) {
                    Message msg = new Message();
                    msg.obj= pendingWebView;
                    displayHandler.sendMessage(msg);
                    schedulePreload();
                    // Cleared so the next rotation finds nothing pending unless the 2000 ms
                    // preload has already put a new view here.
                    pendingWebView = null;
                } else { //Not loaded
                    pendingWebView = null;
                    Message msg = new Message();
                    msg.obj = pendingWebView;
                    displayHandler.sendMessage(msg);
                    schedulePreload();
                }
            }
        } else { //Application is not focused
            pendingWebView = null;
            Message msg = new Message();
            msg.obj = pendingWebView;
            displayHandler.sendMessage(msg);
        }
        scheduleRotation(config.requestTimeout);
    }

    private void markPendingPreload() {
        refreshPending = true;
        preloadBanner();
    }

    /**
     * Called from onPageFinished, so this rotation runs on the WebView's thread rather than on the
     * timer thread.
     */
    private void flushPending() {
        if(refreshPending) { //Refresh immediately
            refreshPending = false;
            rotateBanner();
        }
    }

    /**
     * Pulls the next ad entry, falling back to a network request when AdState has none, and hands
     * it to loadHandler; if nothing comes back, the preload ends without a message.
     */
    private void preloadBanner() {
        //Skip preloading while the activity has no window focus.
        if(!isActivityFocused()) return;

        HashMap<String, String> data = getCachedData();
        if(data == null) return;
        pendingData = data;
        Message msg = new Message();
        msg.obj = pendingData;
        loadHandler.sendMessage(msg);
    }

    private void attachBanner(WebView adWebView){
        BannerAdView banner = getBanner();
        if (banner == null){
            close();
            return ;
        }

        banner.showAd(adWebView, pendingData);
    }

    /**
     * Keeps at most two WebViews. The first two calls create views; later calls take the queue
     * head, clear its loaded tag and put it back at the tail, so the views alternate. Example:
     * create A, create B, then return A, B, A.
     */
    private WebView obtainWebView(){
        if(webViewPool == null) webViewPool = new LinkedList<WebView>();
        if(webViewPool.size() < 2){
            WebView adWebView = new WebView(ad.activity.getApplicationContext());
            adWebView.setBackgroundDrawable(new BitmapDrawable(config.bannerBgImage));//背景
            adWebView.setVisibility(View.INVISIBLE);//可见性
            WebSettings webSettings = adWebView.getSettings();//WebSettings 对Web浏览器进行设置、处理
            webSettings.setSupportZoom(false);// 不支持缩放
            webSettings.setJavaScriptEnabled(true);
            adWebView.setHorizontalScrollBarEnabled(false);//去除水平滚动条

            //设置WebViewClient的匿名对象
            adWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    adWebView.setVerticalScrollBarEnabled(false);
                    // A non-null tag is the loaded flag that rotateBanner checks; obtainWebView
                    // resets it to null when the view is reused.
                    adWebView.setTag(true);
                    flushPending();
                }
            });
            webViewPool.offer(adWebView);
            activeWebView = adWebView;
        }
        else{
            activeWebView = webViewPool.poll();
            activeWebView.setTag(null);
            webViewPool.offer(activeWebView);
        }

        return activeWebView;
    }

    private BannerAdView getBanner(){
        AirAD currentAirAD = config.getCurrentAirAD();
        if(currentAirAD == null) return null;
        return currentAirAD.banner;
    }

    private boolean isActivityFocused(){
        AirAD currentAirAD = config.getCurrentAirAD();
        if(currentAirAD == null) return false;
        return currentAirAD.activity.hasWindowFocus();
    }

    /**
     * The AdState queue is tried first; only when it is empty does this fetch a new list, which
     * requestAds stores via setPendingParams before the second poll.
     */
    private HashMap<String,String> getCachedData(){
        HashMap<String,String> data = config.pollParams();
        if(data == null && requestAds())
            data = config.pollParams();

        return data;
    }

    /**
     * Sends AD_RECEIVED on any reply and AD_RECEIVED_FAILED on failure or an empty list. Returns
     * true only for CF "1", after the list is queued.
     */
    private boolean requestAds(){
        HashMap<String,Object> data = requestBuilder.fetchAd();
        if(data.isEmpty()){
            AdLogger.logAdRequestFailed();
            sendStatus(AdState.AD_RECEIVED_FAILED);
            return false;
        }else
            sendStatus(AdState.AD_RECEIVED);

        if(data.get("MSG") != null)
            AdLogger.logInfo((String) data.get("MSG"));

        // Any other CF goes to handleResultCode: "2" restarts the handshake and any other code
        // closes the manager.
        if(data.get("CF").equals("1")){
            config.setPendingParams((List<HashMap<String,String>>)data.get("IDL"));
            if(((List<HashMap<String,String>>)data.get("IDL")).isEmpty())
                sendStatus(AdState.AD_RECEIVED_FAILED);
            return true;
        }else handleAdResult(data);

        return false;
    }

    /**
     * msg.what carries the AdState status code; with no current AirAD the status is dropped.
     */
    private void sendStatus(int status){
        Message msg = new Message();
        msg.what = status;

        AirAD current = config.getCurrentAirAD();
        if(current != null)
            current.handler.sendMessage(msg);
    }

    protected void onResume() {

    }

    protected void showBanner(final String jsonString){
        postEvent("bannerShow", jsonString);
    }

    protected void showAd(final String jsonString){
        postEvent("adShow", jsonString);
    }

    protected void notifyAdShowFinished(final String jsonString){
        postEvent("adShowFinished", jsonString);
    }

    /**
     * Sends the event from the eventTimer thread, so callers never wait on the network.
     */
    private void postEvent(final String event, final String id){
        eventTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handleEventResult(requestBuilder.sendEvent(event, id));
            }
        }, 0);
    }

    private void handleAdResult(HashMap<String, Object> results){
        if (results != null)
            handleResultCode((String)results.get("CF"));
    }

    private void handleEventResult(HashMap<String, String> results){
        if (results != null)
            handleResultCode(results.get("CF"));
    }

    /**
     * A null code or "1" leaves everything running, "2" calls resetAndRetry, and any other value
     * such as "5" calls close. A failed event request gives an empty map whose CF is null, so
     * network errors on events never close the manager.
     */
    private void handleResultCode(String resultCode){
        if (resultCode == null) return;
        if (resultCode.equals("1")) return;
        else if (resultCode.equals("2")) resetAndRetry();
        else close();
    }

    /**
     * Nulling refreshTimer stops the rotation loop, because the rotation and preload schedulers
     * return early on null, until the retried loadAds creates a new timer.
     */
    private void resetAndRetry(){
        if(refreshTimer != null){
            refreshTimer.cancel();
            refreshTimer = null;
        }
        config.paramsCached = false;
        scheduleLoad(true);
    }

    /**
     * With eventTimer and refreshTimer null, scheduleLoad and the rotation and preload schedulers
     * return early, and the cleared AirAD stack makes getBanner return null and isActivityFocused
     * return false.
     */
    protected void close(){
        AdLogger.logClosed();
        if(refreshTimer != null){
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if(eventTimer != null){
            eventTimer.cancel();
            eventTimer = null;
        }

        if(onlineTimer != null){
            onlineTimer.cancel();
            onlineTimer = null;
        }

        config.paramsCached = false;
        config.clearAirADs();
        instance = null;
    }
}
