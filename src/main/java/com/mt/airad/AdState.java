/*
 * Holds process-wide ad state behind one lazily created instance. It keeps a stack of AirAD views
 * whose top is the current one, a queue of pending request parameter maps, the image cache path
 * and names, and static settings, bitmaps and message codes read by the other classes. The bitmaps
 * are static, so every view shares one set of images, while imageNames and cacheDirectory are
 * instance fields reached through getInstance. Listener codes 1 to 13 are the values that AirAD's
 * handler turns into callbacks.
 */
package com.mt.airad;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class holds the state of all the Ad views that are part of an
 * application.
 * 
 */
class AdState {
    /**
     * Used as a stack: the last element is the current view, and entries are only added or removed
     * at the end.
     */
    private ArrayList<AirAD> adViews = new ArrayList<AirAD>();
    /**
     * Opaque request keys, final per instance; this class only stores them.
     */
    protected final String onlineRequestKey = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTsAlr8d8U7mM=";
    protected final String longLatRequestKey = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwOfNsEYmx4x_w==";
    protected final String locationRequestKey = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwMjlUd0zZ7BTAjldlM56kJ7";
    protected final String adRequestKey = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrDrSGf-LNX8=";
    protected final String bannerShowRequestKey = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQT_tuBtBw0dU7UW3rCFqLK0g==";
    protected final String adShowRequestKey = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTnvQwvzqbC3oI5XZTOepCew==";
    protected final String adShowFinishedRequestKey = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrgLfKsKBJDb-ECj5LVLgYw==";

    // PreRequest
    protected List<HashMap<String, String>> pendingParams = null;
    protected boolean paramsCached = false;
    protected HashMap<String, String> currentParams = null;
    /**
     * Stays null until AirAD.setGlobalParameter runs, and null is also what lets that method
     * accept a value.
     */
    protected static String globalAppId = null;
    protected static String globalSecondaryId = null;
    protected static boolean secondaryAdsEnabled = false;

    // Sdk version
    protected static final String SDK_VERSION = "1.2.5";
    protected static final String DEFAULT_VALUE = "0";
    protected static boolean simDetected = false;
    /**
     * Relative to the external storage root and ending in "/", so file names are appended
     * directly. It gives ".airAD/1.2.5/". The version in the path means another SDK version uses a
     * separate cache.
     */
    protected String cacheDirectory = ".airAD/" + SDK_VERSION + "/";

    /**
     * These strings serve as JSON keys, as file names and as the branch keys in AdResourceManager,
     * so renaming one means changing those comparisons too.
     */
    protected final String[] imageNames = new String[] { "close", "banner_bg", "banner_fg", "ad_conner" };
    protected static Bitmap closeImage;
    protected static Bitmap bannerBgImage;
    protected static Bitmap bannerFgImage;
    protected static Bitmap adCornerImage;

    protected static final int CODE_0 = 0;
    protected static final int CODE_1 = 1;
    protected static final int CODE_2 = 2;
    protected static final int CODE_3 = 3;

    private static AdState instance;

    protected static int globalTimeout = 20000;

    protected static float locationChangeThreshold = 0.5f;

    protected int requestTimeout = 15000;
    protected int bannerTimeout = 8000;
    protected int contentTimeout = 10000;

    protected static boolean debugMode = false;

    protected static boolean multiAdActivityDeclared = false;

    // Listener message codes
    protected static final int AIR_AD_FAILED = 1;
    protected static final int AD_RECEIVED = 2;
    protected static final int AD_RECEIVED_FAILED = 3;

    protected static final int CODE_16 = 16;
    protected static final int CODE_17 = 17;
    protected static final int CODE_18 = 18;
    protected static final int CODE_19 = 19;
    protected static final int CODE_20 = 20;

    protected static final int BANNER_WILL_SHOW = 4;
    protected static final int BANNER_DID_SHOW = 5;
    protected static final int BANNER_CLICKED = 6;
    protected static final int BANNER_WILL_DISMISS = 7;
    protected static final int BANNER_DID_DISMISS = 8;

    protected static final int CONTENT_WILL_SHOW = 9;
    protected static final int CONTENT_DID_SHOW = 10;
    protected static final int CONTENT_LOAD_FINISHED = 11;
    protected static final int CONTENT_WILL_DISMISS = 12;
    protected static final int CONTENT_DID_DISMISS = 13;

    protected AirAD getCurrentAirAD() {
        // Returns the top of the stack, or null when no view is registered.
        if (adViews.size() == 0) {
            return null;
        }
        final int index = adViews.size() - 1;
        return adViews.get(index);
    }

    /**
     * Returns true when the view is added as a new top entry. It returns false when the view
     * replaces the top because both activities share a local class name. Example: stack [Main]
     * plus another Main view gives [Main'] and false, while adding a Detail view instead gives
     * [Main, Detail] and true.
     */
    protected boolean pushAirAD(final AirAD newAirAD) {
        final int index = adViews.size();
        if (index == 0) {
            adViews.add(newAirAD);
            return true;
        }
        final AirAD currentAirAD = adViews.get(index - 1);
        if (currentAirAD.activity.getLocalClassName().equals(newAirAD.activity.getLocalClassName())) {
            adViews.set(index - 1, newAirAD);
            return false;
        }
        adViews.add(newAirAD);
        return true;
    }

    /**
     * Removes the top view. It returns true only if at least one view remains afterwards, so false
     * covers both an already empty stack and popping the last view.
     */
    protected boolean popAirAD() {
        if (adViews.size() == 0) {
            return false;
        }
        adViews.remove(adViews.size() - 1);
        if (adViews.size() == 0) {
            return false;
        }
        return true;
    }

    protected void clearAirADs() {
        adViews.clear();
    }

    // -----------------------------PreRequest-------------------------------//
    protected HashMap<String, String> pollParams() {
        // Creates the queue lazily, so polling before setPendingParams returns null instead of
        // failing. Entries come off the front, first in, first out.
        if (pendingParams == null) {
            pendingParams = new ArrayList<HashMap<String, String>>();
        }
        if (pendingParams.size() == 0) {
            return null;
        }
        return pendingParams.remove(0);
    }

    protected void setPendingParams(final List<HashMap<String, String>> queue) {
        // Keeps the caller's list by reference, so pollParams removes entries from that same list.
        pendingParams = queue;
    }

    protected static AdState getInstance() {
        if (instance == null) {
            instance = new AdState();
        }
        return instance;
    }
}
