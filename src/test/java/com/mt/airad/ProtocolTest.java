/*
 * Checks the protocol under AdRequestBuilder against Responder, a local server set as the HTTP
 * proxy that decrypts and keeps each posted payload and encrypts the reply the test gives. Each
 * test starts from Device.reset, so the singletons begin empty and no app ID is registered; the
 * server is stopped afterwards. The tests cover TripleDesUtil round trips with '+' and '/' or '-'
 * and '_', rejection of an IDL list with one incomplete entry, and when device keys are sent. They
 * also cover refused posts not blocking later ones, and the fields sent for a host without
 * phone-state permission or a label resource.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The protocol's encryption and the rules that every request rests on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * Set by each test that needs a server and left null otherwise, which stopServer allows for.
     */
    private Responder server;

    @Before
    public void freshStart() throws Exception {
        // Clears the singletons and the registered app ID, so no test sees another test's state.
        Device.reset();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Stopping also points http.proxyPort back at 80.
            server.stop();
        }
    }

    @Test
    public void encryptedJsonComesBackWholeInEitherAlphabet() {
        // Multibyte UTF-8 characters from three scripts, so the round trip must keep every byte.
        final String json = "{\"P\":\"北京市\",\"C\":\"Zürich\",\"A\":\"東城区\"}";
        final String sent = TripleDesUtil.encryptText(json);
        assertEquals(json, TripleDesUtil.decryptText(sent));
        final String urlSafe = sent.replace('+', '-').replace('/', '_');
        // Confirms that the sent text has a '+' or '/' to swap; otherwise the URL-safe decode
        // would test nothing new.
        assertNotEquals(sent, urlSafe);
        assertEquals(json, TripleDesUtil.decryptText(urlSafe));
    }

    @Test
    public void oneIdlEntryLackingAFieldEmptiesTheWholeAdResult() throws Exception {
        final String entry = "{\"ID\":\"1\",\"AA\":\"4\",\"BT\":\"0\",\"BU\":\"b.html\",\"AU\":{\"ADDR\":\"x\",\"SUB\":\"\",\"BODY\":\"\"}}";
        // A one-element array so the reply lambda reads the latest value; changing idl[0] changes
        // the next reply.
        final String[] idl = { entry + "," + entry };
        server = new Responder(payload -> "{\"STEP\":\"1\",\"HN\":\"http://127.0.0.1/\",\"CF\":\"1\",\"MSG\":\"ok\",\"IDL\":[" + idl[0] + "]}");
        final AdRequestBuilder builder = builder();
        // With two complete entries, the IDL list comes back with both.
        assertEquals(2, ((List<?>) builder.fetchAd().get("IDL")).size());
        // The second entry loses BU; that one incomplete entry empties the whole result instead of
        // only dropping itself.
        idl[0] = entry + "," + entry.replace("\"BU\":\"b.html\",", "");
        assertTrue(builder.fetchAd().isEmpty());
    }

    @Test
    public void deviceKeysGoOnlyWhenOneChangedOrTheServerAskedForThem() throws Exception {
        server = new Responder(payload -> "{}");
        final AdRequestBuilder builder = builder();
        // The first call sends the device keys, SW among them; the second sends none because
        // nothing changed; the third sends them again after NU is stored as "1", which the test
        // treats as the server asking.
        builder.fetchOnlineInfo(false);
        builder.fetchOnlineInfo(false);
        PreferenceStore.getInstance(AdState.getInstance().getCurrentAirAD().activity).put("NU", "1");
        builder.fetchOnlineInfo(false);
        assertTrue(new JSONObject(server.payloads.get(0)).has("SW"));
        assertFalse(new JSONObject(server.payloads.get(1)).has("SW"));
        assertTrue(new JSONObject(server.payloads.get(2)).has("SW"));
        // SV is present even in the payload that leaves the device keys out.
        assertEquals("1.2.5", new JSONObject(server.payloads.get(1)).getString("SV"));
    }

    @Test
    public void refusedPostsGiveTheirConnectionsBack() throws Exception {
        server = new Responder(payload -> "{}");
        // Every reply carries 500, so each post is refused.
        server.status = 500;
        final AdRequestBuilder builder = builder();
        // The posts run on a daemon thread with a thirty-second limit, so a post that never
        // returns fails the test with a timeout instead of blocking the run.
        final FutureTask<Object> posts = new FutureTask<Object>(() -> {
            for (int i = 0; i < 4; i++) {
                builder.fetchOnlineInfo(false);
            }
            return null;
        });
        final Thread device = new Thread(posts);
        device.setDaemon(true);
        device.start();
        posts.get(30, TimeUnit.SECONDS);
        // All four payloads arrived, so each refused post returned before the next one began.
        assertEquals(4, server.payloads.size());
    }

    @Test
    public void aHostWithoutPhoneStateOrALabelResourceStillSendsItsFields() throws Exception {
        server = new Responder(payload -> "{}");
        final AdRequestBuilder builder = builder();
        final PackageInfo hostApp = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.mt.airad");
        // No requested permissions and phone-state access denied: SID is then sent as an empty
        // string rather than left out.
        hostApp.requestedPermissions = new String[0];
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        // A labelRes of 0 means there is no label resource, so the app name comes from the
        // non-localized label.
        hostApp.applicationInfo.labelRes = 0;
        hostApp.applicationInfo.nonLocalizedLabel = "Host Game";
        builder.fetchOnlineInfo(false);
        final JSONObject sent = new JSONObject(server.payloads.get(0));
        assertEquals("", sent.getString("SID"));
        assertEquals("Host Game", sent.getString("AN"));
    }

    /** No app ID is registered, so the AirAD's manager sends nothing of its own. */
    private static AdRequestBuilder builder() {
        return new AdRequestBuilder(new AirAD(Device.host().get()));
    }
}
