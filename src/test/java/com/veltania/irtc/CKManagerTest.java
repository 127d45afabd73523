/*
 * Checks the permission errors a manager reports when it is built. With no grants, exactly the
 * camera and microphone errors arrive; with both granted and cameras added, no error arrives.
 */
package com.veltania.irtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CKManagerTest {

    @Before
    public void setUp() throws Exception {
        // This only points the URL settings at the stub servers; permissions stay ungranted unless
        // a test grants them.
        CallRig.servers();
    }

    @Test
    public void reportsMissingCameraAndMicrophonePermissions() {
        CallRig.Events events = new CallRig.Events();
        CallRig.manager("room-permissions", events).release();
        assertEquals(2, events.seen.size());
        assertTrue(events.has("error ERR_CAMERA_NOT_AUTHORIZED"));
        assertTrue(events.has("error ERR_MICROPHONE_NOT_AUTHORIZED"));
    }

    @Test
    public void reportsNoPermissionErrorWhenBothAreGranted() {
        CallRig.grantAndAddCameras();
        CallRig.Events events = new CallRig.Events();
        CallRig.manager("room-granted", events).release();
        assertFalse(events.seen.toString(), events.seen.stream().anyMatch(e -> e.startsWith("error")));
    }
}
