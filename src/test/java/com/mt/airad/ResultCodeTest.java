package com.mt.airad;

import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the server's result codes on an event reply. */
@RunWith(RobolectricTestRunner.class)
public class ResultCodeTest {
    private static final String ONLINE = "{\"STEP\":\"1\",\"CF\":\"1\",\"MSG\":\"welcome\",\"FV\":\"1\",\"HN\":\"http://127.0.0.1/\",\"RL\":{},\"NU\":\"0\"}";
    private static final String NO_ADS = "{\"STEP\":\"1\",\"HN\":\"http://127.0.0.1/\",\"IDL\":[],\"CF\":\"1\",\"MSG\":\"none\"}";
    private Responder server;

    @Before
    public void freshStart() throws Exception {
        Device.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void code2RunsTheHandshakeAgain() throws Exception {
        startAndReportAnEventAnsweredWith("2");
        Device.until("handshake again", () -> onlineRequests() == 2);
    }

    @Test
    public void anyOtherCodeClosesTheManager() throws Exception {
        startAndReportAnEventAnsweredWith("7");
        Device.until("manager closed", () -> AdManager.getExistingInstance() == null);
    }

    private void startAndReportAnEventAnsweredWith(final String code) throws Exception {
        server = new Responder(payload -> payload.contains("\"AI\"") ? ONLINE
                : payload.contains("\"ID\"") ? "{\"STEP\":\"1\",\"CF\":\"" + code + "\",\"MSG\":\"\"}" : NO_ADS);
        AirAD.setGlobalParameter("100200300", false);
        Device.airAD(Device.host().get(), new ArrayList<String>());
        Device.until("online", () -> AdState.getInstance().paramsCached);
        assertNotNull(AdManager.getExistingInstance());
        AdManager.getExistingInstance().showBanner("1");
    }

    private long onlineRequests() {
        synchronized (server.payloads) {
            return server.payloads.stream().filter(payload -> payload.contains("\"AI\"")).count();
        }
    }
}
