/*
 * Connects the component builder in DefaultHeartBeatInfo.component() to
 * DefaultHeartBeatInfo.create, which is package-private and takes the container.
 */
package com.google.firebase.heartbeatinfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Stateless singleton factory; each call builds a new DefaultHeartBeatInfo from the container.
 */
final class DefaultHeartBeatInfoFactory implements ComponentFactory<HeartBeatInfo> {
    private static final DefaultHeartBeatInfoFactory instance = new DefaultHeartBeatInfoFactory();

    /**
     * Private, so the static field returned by instance() is the only object of this type.
     */
    private DefaultHeartBeatInfoFactory() {
    }

    public static ComponentFactory<HeartBeatInfo> instance() {
        return instance;
    }

    @Override
    public HeartBeatInfo create(ComponentContainer container) {
        return DefaultHeartBeatInfo.create(container);
    }
}
