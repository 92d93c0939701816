/*
 * Plugs DefaultUserAgentPublisher.create, which is package-private, into the ComponentFactory slot
 * that DefaultUserAgentPublisher.component() fills. The container calls create when it needs a
 * publisher.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Stateless singleton factory that delegates construction to DefaultUserAgentPublisher.create with
 * the container.
 */
final class DefaultUserAgentPublisherFactory implements ComponentFactory<UserAgentPublisher> {
    private static final DefaultUserAgentPublisherFactory instance = new DefaultUserAgentPublisherFactory();

    /**
     * Private, so instance() always returns the one static object.
     */
    private DefaultUserAgentPublisherFactory() {
    }

    public static ComponentFactory<UserAgentPublisher> instance() {
        return instance;
    }

    @Override
    public UserAgentPublisher create(ComponentContainer container) {
        return DefaultUserAgentPublisher.create(container);
    }
}
