/*
 * Sends encrypted form posts and downloads ad images for the ad SDK. A single lazily created
 * instance holds one Apache HttpClient, which createClient builds and postJson reuses across calls
 * unless the caller asks for a fresh one; in that case the old connection pool is shut down first.
 * postJson encrypts the payload into a "data" form field, posts it to the URL obtained by
 * decrypting requestKey, then decrypts the reply body and parses it as JSON. downloadImages
 * fetches one bitmap per configured image name through HttpURLConnection. Both methods swallow
 * their exceptions and return null or an empty map instead.
 */
package com.mt.airad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class HttpClientHelper {

    /**
     * Ad settings read by downloadImages for the list of image names; only the constructor that
     * takes an ad view assigns it.
     */
    private AdState config;

    /**
     * Shared client, created on first use by postJson and replaced whenever postJson is called
     * with newClient set.
     */
    private HttpClient client;
    private static HttpClientHelper instance = null;

    /**
     * Returns the one shared instance and creates it on the first call; whichever overload runs
     * first decides which constructor is used, and later calls ignore the argument.
     */
    protected static HttpClientHelper getInstance(AirAD adView) {
        if (instance == null)
            instance = new HttpClientHelper(adView);
        return instance;
    }

    /**
     * Hands out the same shared instance as the overload above; if this call creates it, config is
     * left unassigned.
     */
    protected static HttpClientHelper getInstance() {
        if (instance == null)
            instance = new HttpClientHelper();
        return instance;
    }

    private HttpClientHelper(AirAD adView) 
    {
        config = AdState.getInstance();
    }
    
    private HttpClientHelper() 
    {
    }

    /**
     * Builds an HTTP/1.1 client with a thread-safe connection manager, so the one shared client
     * can serve calls from several threads; plain http on port 80 and https on port 443 are the
     * only schemes registered.
     */
    private HttpClient createClient()
    {
        //Create a default HTTP parameters object
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
        // Every request carries the SDK version in its user agent, in the form
        // airad-<SDK_VERSION>/java/android.
        HttpProtocolParams.setUserAgent(params, "airad-" + AdState.SDK_VERSION + "/java/android");
        // With expect-continue on, a POST sends its headers with Expect: 100-continue and waits
        // for the server before sending the body.
        HttpProtocolParams.setUseExpectContinue(params, true);
    
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(
                new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);
        // Honours the JVM's proxy settings (http.proxyHost / http.proxyPort), as the platform's client does.
        httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(schemeRegistry, ProxySelector.getDefault()));
        return httpClient;
    }

    /**
     * Shutting the connection manager down closes every pooled connection of the current client,
     * so that client cannot be used afterwards; postJson assigns a new one right after calling
     * this.
     */
    private void closeConnections() 
    {
        if ( client != null && client.getConnectionManager() != null ) 
        {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Returns the decrypted JSON reply, or null when payload is null, the status is not 200, or
     * any caught exception occurs. The only limit applied is a connection timeout of timeOut
     * milliseconds, set per request.
     */
    protected JSONObject postJson(boolean newClient, String endpoint, int timeOut, String requestKey, String payload)
    {
        HttpResponse httpResponse = null;
        JSONObject newJsonObject = null;

        try 
        {
            if (newClient) 
            {
                closeConnections();
                client = createClient();
            }
    
            if ( client == null ) // Lazy initialization of HTTP client
            {
                client = createClient();
            }

            BasicHttpParams httpParams = new BasicHttpParams();
            //Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);

            if (payload != null) 
            {
                // The target URL comes from decrypting requestKey. The body is a single form field
                // named data that holds the encrypted payload, URL-encoded as UTF-8.
                HttpPost post = new HttpPost(decrypt(requestKey));
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("data", encrypt(payload)));
                post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                post.setParams(httpParams);

                httpResponse = client.execute(post);
    
                if (httpResponse.getStatusLine().getStatusCode() == 200) 
                {
                    // Reading the body into a string consumes the entity, which frees the pooled
                    // connection for reuse.
                    String myJson = EntityUtils.toString(httpResponse.getEntity());
                    if (myJson != null ) 
                    {
                        // The reply is encrypted the same way as the request, so it is decrypted
                        // before it is parsed.
                        newJsonObject = new JSONObject(decrypt(myJson));
                    }
                }
                else
                {
                    // An unread entity would keep its connection leased from the thread-safe pool;
                    // consuming it returns the connection for later calls.
                    EntityUtils.consume(httpResponse.getEntity());
                }
            }
            else
            {
               return null;
            }
        }
        catch (ClientProtocolException e) 
        {
            // Each handler logs a different number of dots, from one to six, and that count is the
            // only way to tell from the log which exception type occurred.
            AdLogger.logException(".");
        } 
        catch (IOException e)
        {
            AdLogger.logException("..");
        } 
        catch (JSONException e) 
        {
            AdLogger.logException("...");
        }
        catch (NullPointerException e)
        {
            AdLogger.logException("....");
        }
        catch (ParseException e)
        {
            AdLogger.logException(".....");
        }
        catch (IllegalStateException e)
        {
            AdLogger.logException("......");
        }
        return newJsonObject;
    }

    /**
     * Maps each name in config.imageNames to a decoded bitmap when customValues holds a URL for it
     * and the server answers 200; names without a URL are skipped. Any caught exception clears the
     * map, so one failed download gives an empty result rather than a partial one.
     */
    protected HashMap<String, Bitmap> downloadImages(HashMap<String, String> customValues) 
    {
        HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();
        try 
        {
            String []tmpImageNames = config.imageNames;

            for (int i = 0; i < tmpImageNames.length; i++)
            {
                if (customValues.containsKey(tmpImageNames[i]))
                {
                    URL url = new URL(customValues.get(tmpImageNames[i]));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Allows ten seconds to establish each connection.
                    connection.setConnectTimeout(10000);
                    connection.setDoInput(true);
                    connection.connect();
        
                    if (connection.getResponseCode() == 200)
                    {
                        InputStream is = connection.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        map.put(tmpImageNames[i], bitmap);
                        is.close();
                    }
                }
            }
        } 
        catch (MalformedURLException e) 
        {
            // Clearing the map also discards the images fetched in earlier loop iterations.
            map.clear();
        }
        catch (IOException e)
        {
            map.clear();
        }
        catch (NullPointerException e)
        {
            map.clear();
        }
        return map;
    }
    
    /**
     * Thin wrappers over TripleDesUtil. postJson uses encrypt for the outgoing payload and decrypt
     * for both the target URL and the reply.
     */
    private String decrypt(String inputText)
    {
        return TripleDesUtil.decryptText(inputText);
    }

    private String encrypt(String inputText)
    {
        return TripleDesUtil.encryptText(inputText);
    }
}
