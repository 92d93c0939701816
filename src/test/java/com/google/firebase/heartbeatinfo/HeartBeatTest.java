/*
 * Builds the heartbeat component through Firebase's component runtime, with an application Context
 * as its only dependency. It then checks which heartbeat each successive call reports as the
 * per-SDK and global daily records are stored, and after the global one is cleared.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The heartbeat component, built by Firebase's component runtime. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {
    @Test
    public void heartbeatCodesAreDueOnceADayPerSdkAndGlobally() {
        Context context = RuntimeEnvironment.getApplication();
        // The Runnable::run executor runs tasks on the calling thread, and the Context is
        // registered as a plain component so DefaultHeartBeatInfo can be given it.
        ComponentContainer runtime = new ComponentRuntime(Runnable::run, Collections.<ComponentRegistrar>emptyList(),
                Component.of(context, Context.class), DefaultHeartBeatInfo.component());
        HeartBeatInfo heartBeat = runtime.get(HeartBeatInfo.class);
        assertEquals(3, heartBeat.getHeartBeatCode("fire-core").getCode());
        // fire-core's call already stored today's global beat, so a different SDK is due only for
        // its own.
        assertEquals(HeartBeatInfo.HeartBeat.SDK, heartBeat.getHeartBeatCode("fire-auth"));
        // Removing the global key from the shared preferences makes the global beat due again,
        // while fire-core's own record stays.
        context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE).edit().remove("fire-global").commit();
        assertEquals(HeartBeatInfo.HeartBeat.GLOBAL, heartBeat.getHeartBeatCode("fire-core"));
        // With both records stored, a repeat call on the same day reports nothing due.
        assertEquals(HeartBeatInfo.HeartBeat.NONE, heartBeat.getHeartBeatCode("fire-core"));
    }
}
