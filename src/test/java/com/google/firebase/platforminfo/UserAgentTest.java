/*
 * Registers one library version and the default user-agent publisher with the component runtime,
 * then checks that the agent string is the library's name and version joined by a slash.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The user-agent component, built by Firebase's component runtime. */
public class UserAgentTest {
    @Test
    public void theUserAgentJoinsNameAndVersionOfEachLibrary() {
        // Components are handed to the runtime directly; the registrar list is empty.
        ComponentContainer runtime = new ComponentRuntime(Runnable::run, Collections.<ComponentRegistrar>emptyList(),
                LibraryVersionComponent.create("fire-core", "19.3.0"), DefaultUserAgentPublisher.component());
        assertEquals("fire-core/19.3.0", runtime.get(UserAgentPublisher.class).getUserAgent());
    }
}
