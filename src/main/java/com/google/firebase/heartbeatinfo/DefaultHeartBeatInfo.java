/*
 * Decides which heartbeat code an SDK should report now, using the send decisions of a
 * HeartBeatInfoStorage. component() declares a required Context dependency and hands construction
 * to DefaultHeartBeatInfoFactory, which calls create with the container. create takes the Context
 * from the container, and the constructor fetches storage for it. getHeartBeatCode asks the
 * storage twice, once for the SDK and once globally, and maps the two answers to one code.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class DefaultHeartBeatInfo implements HeartBeatInfo {
    /**
     * Set once in the constructor from HeartBeatInfoStorage.getInstance, and every heartbeat
     * decision is delegated to it.
     */
    private HeartBeatInfoStorage storage;

    DefaultHeartBeatInfo(Context context) {
        storage = HeartBeatInfoStorage.getInstance(context);
    }

    /**
     * Component definition for HeartBeatInfo: it declares a Context dependency and builds
     * instances through the DefaultHeartBeatInfoFactory.
     */
    public static Component<HeartBeatInfo> component() {
        Component.Builder<HeartBeatInfo> builder = Component.builder(HeartBeatInfo.class);
        builder.add(Dependency.required(Context.class));
        builder.factory(DefaultHeartBeatInfoFactory.instance());
        return builder.build();
    }

    static HeartBeatInfo create(ComponentContainer container) {
        return new DefaultHeartBeatInfo(container.get(Context.class));
    }

    @Override
    public HeartBeat getHeartBeatCode(String sdkName) {
        // The clock is read once so both checks use the same timestamp. COMBINED is returned only
        // when both report true.
        long now = System.currentTimeMillis();
        boolean sdkEnabled = storage.shouldSendSdkHeartBeat(sdkName, now);
        boolean globalEnabled = storage.shouldSendGlobalHeartBeat(now);
        if (sdkEnabled && globalEnabled) {
            return HeartBeat.COMBINED;
        }
        if (globalEnabled) {
            return HeartBeat.GLOBAL;
        }
        if (sdkEnabled) {
            return HeartBeat.SDK;
        }
        return HeartBeat.NONE;
    }
}
