/*
 * Keeps the four ad images (close, banner background, banner foreground, corner) as PNG files in a
 * versioned folder on external storage, and copies them into static bitmap fields of AdState.
 * getFrequency checks that cache. When storage is unusable or any image file is absent it reports
 * "0". Otherwise it reports the stored "FV" preference, decodes the cached files and resumes the
 * ad manager. handleResponse reads a server reply that lists image paths, downloads the images,
 * stores them in memory and on disk, and saves the new frequency only after the download succeeds.
 * One shared instance is created on the first getInstance call.
 */
package com.mt.airad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that maintains the storage and retrieval of images and data used for
 * displaying Ads.
 * 
 */
class AdResourceManager {
    private AdState adState;

    // Member variable declaration
    private Activity activity;
    private AirAD airAD;
    // Persistent storage
    private PreferenceStore preferences;
    private int frequencyValue;

    private static AdResourceManager instance = null;

    /**
     * Later calls return the first instance and ignore their argument, so the AirAD and activity
     * from the first caller stay bound.
     */
    protected static AdResourceManager getInstance(final AirAD airAD) {
        if (instance == null) {
            instance = new AdResourceManager(airAD);
        }
        return instance;
    }

    private AdResourceManager(final AirAD view) {
        airAD = view;
        activity = view.activity;
        preferences = PreferenceStore.getInstance(view.activity);
        adState = AdState.getInstance();    
    }

    /**
     * Returns the frequency as a string, with "0" meaning the image cache is incomplete or storage
     * is unusable; in that case no bitmaps are loaded and the manager is not resumed. Example: all
     * four files present and FV stored as 3 gives "3". If FV was never stored, getInt yields 0.
     */
    protected String getFrequency() {
        if (hasMissingResources()) {
            frequencyValue = 0;
        } else {
            frequencyValue = preferences.getInt("FV");
            // Bitmaps are decoded before the manager is resumed, so it resumes with the images
            // already set in AdState.
            loadBitmaps();
            airAD.manager.onResume();
        }

        return "" + frequencyValue;
    }

    /**
     * Depends on hasMissingResources having confirmed that every file exists. Each file named
     * after an imageNames entry is decoded into the static AdState field that matches its key.
     */
    private void loadBitmaps() {
        FileInputStream fi = null;
        String imagePath = null;
        File file = null;
        for (final String key : adState.imageNames) {
            // Files have no extension. For example, the close image lives at the storage root plus
            // "/.airAD/1.2.5/close".
            imagePath = Environment.getExternalStorageDirectory() + "/" + adState.cacheDirectory + key;
            file = new File(imagePath);
            try {
                fi = new FileInputStream(file);
            } catch (final FileNotFoundException e) {
            }
            if (key.equals("close")) {
                AdState.closeImage = BitmapFactory.decodeStream(fi);
            } else if (key.equals("banner_bg")) {
                AdState.bannerBgImage = BitmapFactory.decodeStream(fi);
            } else if (key.equals("banner_fg")) {
                AdState.bannerFgImage = BitmapFactory.decodeStream(fi);
            } else if (key.equals("ad_conner")) {
                AdState.adCornerImage = BitmapFactory.decodeStream(fi);
            }
            try {
                if (fi != null) fi.close();
            } catch (final IOException e) {
            }
        }
    }

    private boolean hasMissingResources() {
        // Without writable storage, or with any image file missing, resources count as missing.
        if (!canWriteStorage()) {
            return true;
        }
        File file = null;
        // Stops at the first absent file, so a single missing image makes the whole cache count as
        // missing.
        for (final String key : adState.imageNames) {
            file = new File(Environment.getExternalStorageDirectory() + "/" + adState.cacheDirectory + key);
            if (!file.exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * imageBundleUrl is parsed as a JSON object that maps image names to paths, and each path is
     * appended directly to host with no separator added (host "H" and path "p" give "Hp"). JSON
     * keys outside imageNames are ignored. A parse error leaves urls empty, but the download is
     * still attempted. A non-numeric frequency throws NumberFormatException out of this method.
     */
    protected boolean handleResponse(final String frequency, final String imageBundleUrl, final String host) {
        final HashMap<String, String> urls = new HashMap<String, String>();
        JSONObject imageData = null;
        try {
            imageData = new JSONObject(imageBundleUrl);
            // Names of the images to look up
            final String[] images = adState.imageNames;
            if (imageData.length() != 0) {
                for (final String image : images) {
                    // optString returns "" for an absent key, so absent and empty entries are both
                    // skipped.
                    if (!imageData.optString(image).equals("")) {
                        urls.put(image, host + imageData.getString(image));
                    }
                }
            }
        } catch (final JSONException e){
        }

        if (downloadImages(urls) && canWriteStorage()) {
            preferences.put("FV", Integer.parseInt(frequency));
            return true;
        }
        return false;
    }

    /**
     * Returns false when the helper yields no bitmaps, or when a NullPointerException is raised,
     * such as from a null result map. Otherwise it stores each returned bitmap and resumes the
     * manager, returning true even if only some images came back.
     */
    private boolean downloadImages(final HashMap<String, String> urls) {
        try {
            final HashMap<String, Bitmap> bitmaps = HttpClientHelper.getInstance(airAD).downloadImages(urls);
            if (bitmaps.isEmpty()) {
                return false;
            }
            for (final String image : adState.imageNames) {
                final Bitmap bitmap = bitmaps.get(image);
                if (bitmap != null) {
                    if (image.equals("close")) {
                        AdState.closeImage = bitmap;
                    } else if (image.equals("banner_bg")) {
                        AdState.bannerBgImage = bitmap;
                    } else if (image.equals("banner_fg")) {
                        AdState.bannerFgImage = bitmap;
                    } else if (image.equals("ad_conner")) {
                        AdState.adCornerImage = bitmap;
                    }
                    // saveBitmap skips names already on disk, so a fresh download does not
                    // overwrite a cached file of the same name.
                    saveBitmap(bitmap, image);
                }
            }
            airAD.manager.onResume();
            return true;
        } catch (final NullPointerException e) {
            return false;
        }
    }

    /**
     * Writes the bitmap as a PNG; the quality argument of 100 is ignored for PNG. It does nothing
     * when storage is unusable or the file already exists. mkdirs creates the versioned cache
     * folder on the first write. IOExceptions are swallowed.
     */
    private void saveBitmap(final Bitmap bitmap, final String key) {
        if (!canWriteStorage()) {
            return;
        }
        try {
            final String filePath = Environment.getExternalStorageDirectory() + "/" + adState.cacheDirectory;
            if (new File(filePath + key).exists()) {
                return;
            }
            new File(filePath).mkdirs();
            final File file = new File(filePath, key);
            final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            // Save the File to storage
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        } catch (final IOException e) {
        }
    }

    private boolean canWriteStorage() {
        // True only when WRITE_EXTERNAL_STORAGE is granted, external storage is mounted, and free
        // space exceeds 1000 KiB.
        if (!DeviceInfoCollector.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")
                || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        final StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Casting to long before multiplying keeps large volumes from overflowing int. Example: a
        // block size of 4096 with 250 free blocks gives 1,024,000 bytes, which is 1000 KiB and not
        // above the limit, so the method returns false.
        final long available = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
        final int availableKBytes = (int) (available / 1024);
        if (availableKBytes > 1000) {
            return true;
        }

        return false;
    }

}
