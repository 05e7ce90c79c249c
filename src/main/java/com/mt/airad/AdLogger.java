/*
 * Static helpers that write the SDK's fixed status lines to the Android log under one shared tag.
 * Progress and network failures go out at info level, manifest setup problems and logError at
 * error level, and exceptions at warning level.
 */
package com.mt.airad;

import android.util.Log;

class AdLogger {
    private static String tag="airAD";
    /**
     * AdState.globalAppId is read when this is called, so an ID not yet set shows up as null
     * through string concatenation.
     */
    protected static void logStart(){
        Log.i(tag, "[ airAD start! ]");
        Log.i(tag, "[ SDK version is " + AdState.SDK_VERSION + " ]");
        Log.i(tag, "[ Your APPID is " + AdState.globalAppId + " ]");
        Log.i(tag, "[ Technology support, if need, please email to support@mail.example, Thank you ]");
    }

    protected static void logOnlineFailed(){
        Log.i(tag, "[ Online failed,please check network connection. ]");
    }

    protected static void logAdRequestFailed(){
        Log.i(tag, "[ Ad request failed,please check network connection. ]");
    }

    protected static void logClosed(){
        Log.i(tag, "[ airAD closed ]");
    }

    protected static void logInfo(String message){
        Log.i(tag, message);
    }

    protected static void logError(String message){
        Log.e(tag, message);
    }

    protected static void logMissingActivity(){
        Log.e(tag, "[ Please add the Activity ( \"com.mt.airad.MultiAD\" ) in your AndroidManifest.xml ]");
    }

    protected static void logMissingPermission(String permission){
        Log.e(tag, "[ Please add the Permission ( \"" + permission + "\" ) in your AndroidManifest.xml ]");
    }

    protected static void logException(String exception){
        Log.w(tag, "[ AirAD throw an Exception " + exception +"]");
    }
}
