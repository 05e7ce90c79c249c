/*
 * Turns SDK calls into JSON requests, and JSON replies into string maps, for the online handshake,
 * coordinate and location lookups, the ad list and show events. Each fetch method goes through
 * sendRequest, which picks the timeout, looks up the endpoint's request key in AdState, builds the
 * body with buildPayload and posts through HttpClientHelper. Replies are copied field by field for
 * a fixed key list; a null reply or any missing key yields an empty map, which loadAds and
 * requestAds treat as failure. Device fields go with the online request only when the stored NU
 * flag is "1" or a value has changed since it was last stored.
 */
package com.mt.airad;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdRequestBuilder {
    private Activity activity;
    private DeviceInfoCollector deviceInfo;
    private AdState adState;
    private PreferenceStore preferences;
    private HttpClientHelper httpClient;
    /**
     * Copied from DeviceInfoCollector's map into every online request.
     */
    private String[] identityKeys = {"AI","SID","SV","SA","FV", "CA"};
    /**
     * Sent only when buildOnlineJson decides they are needed, and kept in PreferenceStore under
     * the same names for change detection.
     */
    private String[] deviceKeys = {"SH","SW","AN","AV","D", "SM", "O", "SY", "V", "PN"};
    /**
     * Each of these must be present in the online reply, or the whole reply counts as empty and
     * loadAds retries.
     */
    private String[] onlineResponseKeys = {"STEP","CF","MSG", "FV", "HN", "RL", "NU"};
    private String[] coordinateKeys = {"LO", "LA"};
    private String[] locationKeys = {"P", "C", "A"};
    /**
     * IDL is parsed as an array of ad entries; the other keys are read as plain strings.
     */
    private String[] adResponseKeys = {"STEP","HN","IDL","CF","MSG"};
    private String[] idKeys = {"ID"};
    private String[] eventResponseKeys = {"STEP", "CF", "MSG"};
    private String[] positionResponseKeys = {"STEP", "CF", "MSG"};

    private final boolean debugMode = false;

    protected AdRequestBuilder(AirAD airAD){
        activity = airAD.activity;
        deviceInfo = new DeviceInfoCollector(airAD);
        adState = AdState.getInstance();
        preferences = PreferenceStore.getInstance(activity);
        httpClient = HttpClientHelper.getInstance(airAD);
    }

    /**
     * endpoint is a name, not an address. "online" and "ad" ignore params. "longLat",
     * "location" and every other name read params[0], so calling them without a map throws
     * ArrayIndexOutOfBoundsException.
     */
    private String buildPayload(String endpoint,HashMap<String,String>... params){
        String jsonParams = "";
        // The ad body comes from adState.currentParams, not from params.
        if(endpoint.equals("online"))
            jsonParams = buildOnlineJson(deviceInfo.getRequestParams());
        else if(endpoint.equals("longLat"))
            jsonParams = buildCoordinateJson(params[0]);
        else if(endpoint.equals("location"))
            jsonParams = buildLocationJson(params[0]);
        else if(endpoint.equals("ad"))
            jsonParams = buildAdRequestJson(adState.currentParams);
        else
            jsonParams = buildIdJson(params[0]);

        return jsonParams;
    }

    /**
     * An endpoint name not listed here gets the empty string as its key.
     */
    private String getRequestKey(String endpoint){
        String requestKey = "";

        if(endpoint.equals("online"))
            requestKey = adState.onlineRequestKey;
        else if(endpoint.equals("longLat"))
            requestKey = adState.longLatRequestKey;
        else if(endpoint.equals("location"))
            requestKey = adState.locationRequestKey;
        else if(endpoint.equals("ad"))
            requestKey = adState.adRequestKey;
        else if(endpoint.equals("bannerShow"))
            requestKey = adState.bannerShowRequestKey;
        else if(endpoint.equals("adShow"))
            requestKey = adState.adShowRequestKey;
        else if(endpoint.equals("adShowFinished"))
            requestKey = adState.adShowFinishedRequestKey;

        return requestKey;
    }

    /**
     * The only overload that forwards isRetry; the other two always pass false. It builds the body
     * without params, so it suits only endpoints that ignore them, such as "online".
     */
    private JSONObject sendRequest(boolean isRetry, String endpoint,int... timeout){
        int requestTimeout = adState.globalTimeout;
        if (timeout.length != 0)
            requestTimeout = timeout[0];
        return httpClient.postJson(isRetry, endpoint, requestTimeout, getRequestKey(endpoint), buildPayload(endpoint));
    }

    private JSONObject sendRequest(String endpoint,HashMap<String,String> params,int... timeout){
        int requestTimeout = adState.globalTimeout;
        if (timeout.length != 0)
            requestTimeout = timeout[0];
        return httpClient.postJson(false, endpoint, requestTimeout, getRequestKey(endpoint), buildPayload(endpoint, params));
    }

    /**
     * Only timeout[0] is used: sendRequest("ad", 5000) posts with a 5000 timeout, while
     * sendRequest("ad") falls back to adState.globalTimeout.
     */
    private JSONObject sendRequest(String endpoint,int... timeout){
        int requestTimeout = adState.globalTimeout;
        if (timeout.length != 0)
            requestTimeout = timeout[0];
        return httpClient.postJson(false, endpoint, requestTimeout, getRequestKey(endpoint), buildPayload(endpoint));
    }

    private String buildOnlineJson(HashMap<String, String> deviceInfo){
        JSONObject jo = new JSONObject();
        try {
            for(String k:identityKeys)
                jo.put(k, deviceInfo.get(k));

            // The test short-circuits: when the stored NU is "1", the device fields are sent but
            // updateDeviceInfo is skipped, so PreferenceStore keeps its older copies.
            if(preferences.getString("NU").equals("1") || updateDeviceInfo(deviceInfo)) {
                for (String v : deviceKeys)
                    jo.put(v, deviceInfo.get(v));
            }
        } catch (JSONException e) {
            return null;
        }
        return jo.toString();
    }

    /**
     * Compares each device field with its stored copy, writes back only the ones that differ and
     * returns true if at least one changed. Every device key must be in the map, since equals is
     * called on its value.
     */
    private boolean updateDeviceInfo(HashMap<String, String> deviceInfo){
        boolean changed = false;
        for(String value:deviceKeys){
            if(!deviceInfo.get(value).equals(preferences.getString(value))) {
                preferences.put(value, deviceInfo.get(value));
                changed = true;
            }
        }

        return changed;
    }

    /**
     * isRetry is passed on to the HTTP layer unchanged; an empty result makes loadAds sleep and
     * try again.
     */
    protected HashMap<String, String> fetchOnlineInfo(boolean isRetry){
        JSONObject json = sendRequest(isRetry, "online");
        HashMap<String, String> values = new HashMap<String, String>();
        if (json != null){
            try{
                for(String key:onlineResponseKeys)
                    values.put(key, json.getString(key));
            }catch(JSONException je){
                values.clear();
            }
        }

        return values;
    }

    /**
     * Returns null both for an empty map and on a JSON error; otherwise the body holds LO and LA.
     */
    protected String buildCoordinateJson(HashMap<String,String> params){
        JSONObject jo = new JSONObject();

        if(params.isEmpty())
            return null;

        try {
            for(String key : coordinateKeys)
                jo.put(key, params.get(key));
        }catch (JSONException je){
            return null;
        }

        return jo.toString();
    }

    protected String buildLocationJson(HashMap<String,String> params){
        JSONObject jo = new JSONObject();

        if(params.isEmpty())
            return null;

        try {
            for(String key : locationKeys)
                jo.put(key, params.get(key));
        }catch (JSONException je){
            return null;
        }

        return jo.toString();
    }

    /**
     * Only STEP, CF and MSG are read from the reply; no coordinate fields come back to the caller.
     */
    protected HashMap<String, String> fetchCoordinates(HashMap<String, String> params){
        JSONObject json = sendRequest("longLat", params);
        HashMap<String,String> result = new HashMap<String,String>();
        if(json != null){
            try {
                for(String key : positionResponseKeys)
                    result.put(key, json.getString(key));
            }catch (JSONException je){
                result.clear();
            }
        }

        return result;
    }

    /**
     * Same reply shape as fetchCoordinates; the request body carries P, C and A.
     */
    protected HashMap<String, String> fetchLocation(HashMap<String, String> params){
        JSONObject json = sendRequest("location", params);
        HashMap<String,String> result = new HashMap<String,String>();
        if(json != null){
            try {
                for(String key : positionResponseKeys)
                    result.put(key, json.getString(key));
            }catch (JSONException je){
                result.clear();
            }
        }

        return result;
    }

    /**
     * Without stored parameters, all five fields LO, LA, P, C and A are sent as "0".
     */
    protected String buildAdRequestJson(HashMap<String, String> params){
        JSONObject jo = new JSONObject();

        try {
            if(params != null && !params.isEmpty()) {
                for(String key : coordinateKeys)
                    jo.put(key, params.get(key));
                for(String key : locationKeys)
                    jo.put(key, params.get(key));
            }else{
                for(String key : coordinateKeys)
                    jo.put(key, "0");
                for(String key : locationKeys)
                    jo.put(key, "0");
            }
        }catch (JSONException e){
            return null;
        }

        return jo.toString();
    }

    /**
     * Each IDL entry becomes one map holding the reply's top-level HN plus AA, ID, BT, BU and AU,
     * with AU kept as its JSON text; AdManager later loads HN followed by BU. A missing field in
     * any one entry discards the whole reply, while an empty IDL array still yields CF with an
     * empty list.
     */
    protected HashMap<String,Object> fetchAd(){
        JSONObject json = sendRequest("ad");
        HashMap<String,Object> result = new HashMap<String, Object>();

        if (json != null){
            try {
                for(String key : adResponseKeys){
                    if(key.equals("IDL")){
                        List<HashMap<String,String>> list = new ArrayList<HashMap<String, String>>();
                        JSONArray idlArray = json.getJSONArray(key);
                        for(int i=0;i<idlArray.length();i++){
                            HashMap<String,String> map = new HashMap<String, String>();
                            map.put("HN",json.getString("HN"));
                            map.put("AA",idlArray.getJSONObject(i).getString("AA"));
                            map.put("ID",idlArray.getJSONObject(i).getString("ID"));
                            map.put("BT",idlArray.getJSONObject(i).getString("BT"));
                            map.put("BU",idlArray.getJSONObject(i).getString("BU"));
                            map.put("AU",idlArray.getJSONObject(i).getJSONObject("AU").toString());
                            list.add(map);
                        }
                        result.put(key, list);
                    }
                    else result.put(key, json.getString(key));
                }
            }catch (JSONException e){
                result.clear();
            }
        }

        return result;
    }

    /**
     * Only the ID key is sent; null is returned for an empty map.
     */
    protected String buildIdJson(HashMap<String,String> params){
        JSONObject jo = new JSONObject();

        if(params.isEmpty())
            return null;

        try {
            for(String key : idKeys)
                jo.put(key, params.get(key));
        }catch (JSONException je){
            return null;
        }

        return jo.toString();
    }

    /**
     * event is an endpoint name such as "bannerShow"; it reaches buildIdJson through the final else,
     * which sends {"ID": id}.
     */
    protected HashMap<String, String> sendEvent(String event, String id){
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("ID",id);
        // A null or incomplete reply returns an empty map, whose missing CF makes AdManager ignore
        // the result.
        JSONObject json = sendRequest(event, requestParams);
        HashMap<String,String> result = new HashMap<String,String>();
        if(json != null){
            try {
                for(String key : eventResponseKeys)
                    result.put(key, json.getString(key));
            }catch (JSONException je){
                result.clear();
            }
        }

        return result;
    }
}
