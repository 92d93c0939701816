/*
 * Builds a user agent string of name/version tokens. The libraries injected through the component
 * container are formatted once, at construction. The versions held by the
 * GlobalLibraryVersionRegistrar singleton are formatted again on every getUserAgent call, so
 * registrations made after construction still appear. component() wires the set dependency to
 * DefaultUserAgentPublisherFactory, which calls create.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {
    private final String javaSDKVersionUserAgent;
    private final GlobalLibraryVersionRegistrar gamesSDKRegistrar;

    DefaultUserAgentPublisher(Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar registrar) {
        // The library string is built once here, so later changes to the set are not reflected in
        // it.
        this.javaSDKVersionUserAgent = toUserAgent(libraries);
        this.gamesSDKRegistrar = registrar;
    }

    static UserAgentPublisher create(ComponentContainer container) {
        // Takes every LibraryVersion registered in the container as a set, plus the process-wide
        // registrar instance.
        return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
    }

    /**
     * Joins entries as "name/version" separated by single spaces, with no trailing space. Order
     * follows the set's iterator. Example: entries (x, 1) and (y, 2) give "x/1 y/2".
     */
    private static String toUserAgent(Set<LibraryVersion> libraries) {
        StringBuilder builder = new StringBuilder();
        Iterator<LibraryVersion> iterator = libraries.iterator();
        while (iterator.hasNext()) {
            LibraryVersion library = iterator.next();
            builder.append(library.getLibraryName());
            builder.append('/');
            builder.append(library.getVersion());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    public static Component<UserAgentPublisher> component() {
        Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(DefaultUserAgentPublisherFactory.instance());
        return builder.build();
    }

    @Override
    public String getUserAgent() {
        // The space and second list are appended only when that set has entries, which avoids a
        // trailing space.
        if (gamesSDKRegistrar.getRegisteredVersions().isEmpty()) {
            return javaSDKVersionUserAgent;
        }
        // Example: container entries (x, 1) and registrar entry (g, 3) give "x/1 g/3". When the
        // container set is empty and the registrar's set is not, the result starts with a space.
        return javaSDKVersionUserAgent + " " + toUserAgent(gamesSDKRegistrar.getRegisteredVersions());
    }
}
