/*
 * Provides the public ad view, placed in an activity's layout or created in code. Each
 * construction pushes the view onto AdState's stack, builds a Handler that turns AdState message
 * codes into AirADListener callbacks, and attaches an AdManager and a new BannerAdView. The static
 * setGlobalParameter methods record the app ID, and an optional secondary platform ID, once per
 * process. Width and height are forced to WRAP_CONTENT whatever layout parameters are supplied.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * 核心类，负责生成广告控件的入口，以及接收广告展示结果的监听类<br>
 * 
 */

public class AirAD extends RelativeLayout {
    protected AdManager manager;
    protected BannerAdView banner;
    protected Activity activity;
    protected Handler handler;
    protected AirADListener airADListener = null;
    protected boolean backgroundAutoHidden = false;
    private AdState adState;

    /**
     * 全局参数只需注册一次，已注册后再次调用不起作用<br>
     * 
     * @param appId
     *            在广告平台注册过的应用ID
     * @param debug
     *            为true时使用测试应用ID
     */

    public static void setGlobalParameter(final String appId, final boolean debug) {
        // Only the call made while globalAppId is still null takes effect. When debug is true, the
        // fixed test ID replaces appId, so the appId argument is not used.
        if (AdState.globalAppId == null) {
            AdState.globalAppId = appId;
            if (debug) {
                AdState.globalAppId = "123456789";
            }
        }
    }

    /**
     * 同时注册第二广告平台的参数<br>
     * 只有在应用ID尚未注册时才会生效<br>
     * 
     * @param appId
     *            在广告平台注册过的应用ID
     * @param debug
     *            为true时使用测试应用ID
     * @param distributorId
     *            在第二广告平台注册过的应用ID
     * @param enableSecondaryAds
     *            启用第二广告平台开关
     */

    public static void setGlobalParameter(final String appId, final boolean debug, final String distributorId,
            final boolean enableSecondaryAds) {
        // The secondary ID is stored only during that first registration, and only if none is set
        // yet. Passing enableSecondaryAds as false leaves the flag as it was; this method never
        // clears it.
        if (AdState.globalAppId == null) {
            AdState.globalAppId = appId;
            if (debug) {
                AdState.globalAppId = "123456789";
            }

            if (AdState.globalSecondaryId == null) {
                AdState.globalSecondaryId = distributorId;
                if (enableSecondaryAds) {
                    AdState.secondaryAdsEnabled = enableSecondaryAds;
                }
            }
        }
    }

    /**
     * @param context
     *            所在的Activity
     * 
     */
    public AirAD(final Context context) {
        super(context);
        // context must be an Activity, because initialize casts it and throws ClassCastException
        // otherwise.
        initialize(context);
    }

    /**
     * @param context
     *            所在的Activity
     * @param attr
     *            XMl属性附加信息
     */
    public AirAD(final Context context, final AttributeSet attr) {
        super(context, attr);
        initialize(context);
    }

    /**
     * 设置应用程序退到后台时，广告控件的显隐状态<br>
     * 默认为false
     * 
     * @param hidden
     *            true隐藏广告，false恢复广告原样
     */
    public void setBackgroundAutoHidden(final boolean hidden) {
        backgroundAutoHidden = hidden;
    }

    /**
     * 设置广告控件的布局参数<br>
     * 宽度和高度总是被设为WRAP_CONTENT<br>
     * 
     * @param layoutParams
     *            设置布局参数
     */
    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        // Changes the caller's params object in place before passing it on, so the caller sees
        // WRAP_CONTENT in both dimensions afterwards.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        super.setLayoutParams(layoutParams);
    }

    private void initialize(final Context context) {
        // activity and handler are set before AdManager and BannerAdView receive this view, so
        // both fields are already filled when they read it. pushAirAD may replace an earlier view
        // from the same activity class.
        activity = (Activity) context;
        adState = AdState.getInstance();
        adState.pushAirAD(this);
        initHandler();
        manager = AdManager.getInstance(this);
        banner = new BannerAdView(activity, this);
    }

    private void initHandler() {
        // The Handler binds to the Looper of the constructing thread, so callbacks run on that
        // thread.
        handler = new Handler() {
            @Override
            public void handleMessage(final Message message) {
                // Messages that arrive before a listener is set are dropped, not queued.
                if (airADListener == null) {
                    return;
                }
                // Codes without a case, for example 0 or 16 to 20, produce no callback.
                switch (message.what) {
                    case AdState.AIR_AD_FAILED:
                        airADListener.onAirADFailed();
                        break;
                    case AdState.AD_RECEIVED:
                        airADListener.onAdReceived();
                        break;
                    case AdState.AD_RECEIVED_FAILED:
                        airADListener.onAdReceivedFailed();
                        break;
                    case AdState.BANNER_WILL_SHOW:
                        airADListener.onAdBannerWillShow();
                        break;
                    case AdState.BANNER_DID_SHOW:
                        airADListener.onAdBannerDidShow();
                        break;
                    case AdState.BANNER_CLICKED:
                        airADListener.onAdBannerClicked();
                        break;
                    case AdState.BANNER_WILL_DISMISS:
                        airADListener.onAdBannerWillDismiss();
                        break;
                    case AdState.BANNER_DID_DISMISS:
                        airADListener.onAdBannerDidDismiss();
                        break;
                    case AdState.CONTENT_WILL_SHOW:
                        airADListener.onAdContentWillShow();
                        break;
                    case AdState.CONTENT_DID_SHOW:
                        airADListener.onAdContentDidShow();
                        break;
                    case AdState.CONTENT_LOAD_FINISHED:
                        airADListener.onAdContentLoadFinished();
                        break;
                    case AdState.CONTENT_WILL_DISMISS:
                        airADListener.onAdContentWillDismiss();
                        break;
                    case AdState.CONTENT_DID_DISMISS:
                        airADListener.onAdContentDidDismiss();
                        break;
                }
            }
        };
    }

    /**
     * 将本实例与外部监听器绑定<br>
     * 
     * @param listener
     *            监听类对象
     */
    public void setAirADListener(final AirADListener listener) {
        // May be replaced or set to null at any time; each message goes to whichever listener is
        // set when it is handled.
        airADListener = listener;
    }

    /**
     * 该接口定义了监听本实例从广告加载、广告展示、广告内容弹窗的整个过程<br>
     * 
     */
    public interface AirADListener {
        /**
         * 广告控件出错的通知
         */
        void onAirADFailed();

        /**
         * 广告请求成功的通知
         */
        void onAdReceived();

        /**
         * 广告请求失败的通知
         */
        void onAdReceivedFailed();

        /**
         * Banner即将展示的通知
         */
        void onAdBannerWillShow();

        /**
         * Banner已经展示的通知
         */
        void onAdBannerDidShow();

        /**
         * Banner被点击的通知
         */
        void onAdBannerClicked();

        /**
         * Banner即将消失的通知
         */
        void onAdBannerWillDismiss();

        /**
         * Banner已经消失的通知
         */
        void onAdBannerDidDismiss();

        /**
         * 广告内容即将展开的通知
         */
        void onAdContentWillShow();

        /**
         * 广告内容已经展开的通知
         */
        void onAdContentDidShow();

        /**
         * 广告内容加载完成的通知
         */
        void onAdContentLoadFinished();

        /**
         * 广告内容即将关闭的通知
         */
        void onAdContentWillDismiss();

        /**
         * 广告内容已经关闭的通知
         */
        void onAdContentDidDismiss();
    }
}
