package com.google.firebase.j;

import com.google.firebase.components.e;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/** The user-agent component, built by its own factory from a container. */
public class UserAgentTest {
    @Test
    public void theUserAgentJoinsNameAndVersionOfEachLibrary() {
        final Set<f> libraries = new LinkedHashSet<>(Arrays.asList(f.a("fire-core", "19.3.0"), f.a("fire-iid", "20.1.5")));
        e container = new e() {
            @Override
            public <T> T a(Class<T> type) {
                throw new IllegalArgumentException();
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> Set<T> b(Class<T> type) {
                return (Set<T>) libraries;
            }
        };
        h userAgent = (h) c.b().getFactory().a(container);
        assertEquals("fire-core/19.3.0 fire-iid/20.1.5", userAgent.a());
    }
}
