package com.google.firebase.g;

import android.content.Context;

import com.google.firebase.components.e;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/** The heartbeat component, built by its own factory from a container. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {
    @Test
    public void heartbeatCodesAreDueOnceADayPerSdkAndGlobally() {
        final Context context = RuntimeEnvironment.getApplication();
        e container = new e() {
            @Override
            public <T> T a(Class<T> type) {
                return type.cast(context);
            }

            @Override
            public <T> Set<T> b(Class<T> type) {
                return Collections.emptySet();
            }
        };
        com.google.firebase.components.d<c> component = b_2.a();
        c heartBeat = (c) component.getFactory().a(container);
        assertEquals(3, heartBeat.a("fire-core").a());
        assertEquals(c.a_2.SDK, heartBeat.a("fire-auth"));
        context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE).edit().remove("fire-global").commit();
        assertEquals(c.a_2.GLOBAL, heartBeat.a("fire-core"));
        assertEquals(c.a_2.NONE, heartBeat.a("fire-core"));
    }
}
