package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a Firebase component (the library is not served): the interface it provides, the
 * dependencies it reads from the container and the factory that builds it.
 */
public final class d<T> {
    private final Class<T> type;
    private final List<n> dependencies;
    private final g factory;

    private d(Class<T> type, List<n> dependencies, g factory) {
        this.type = type;
        this.dependencies = dependencies;
        this.factory = factory;
    }

    public static <T> b_2<T> a(Class<T> type) {
        return new b_2<>(type);
    }

    public g getFactory() {
        return factory;
    }

    /** Builder of a component: dependencies first, then the factory. */
    public static final class b_2<T> {
        private final Class<T> type;
        private final List<n> dependencies = new ArrayList<>();
        private g factory;

        private b_2(Class<T> type) {
            this.type = type;
        }

        public b_2<T> a(n dependency) {
            dependencies.add(dependency);
            return this;
        }

        public b_2<T> a(g factory) {
            this.factory = factory;
            return this;
        }

        public d<T> b() {
            if (factory == null)
                throw new IllegalStateException("Missing factory for " + type.getName());
            return new d<>(type, Collections.unmodifiableList(new ArrayList<>(dependencies)), factory);
        }
    }
}
