package com.allator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the screen-job tests: a new host (and stub server) for each test, closed after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    @After
    public void closeHost() {
        host.close();
    }
}
