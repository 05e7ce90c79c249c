package com.mt.airad;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import stubs.StandInServer;

/** The job tests that run against the stand-in: a fresh start of the library for each. */
abstract class WithStandIn {
    protected StandInServer standIn;
    /** The listener's callbacks, by name. */
    protected final List<String> heard = new ArrayList<String>();

    @Before
    public void startStandIn() throws Exception {
        Device.reset();
        standIn = Device.standIn();
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }
}
