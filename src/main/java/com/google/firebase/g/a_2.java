package com.google.firebase.g;

import com.google.firebase.components.e;
import com.google.firebase.components.g;

/**
 * Stateless singleton factory; each call builds a new b_2 from the container.
 */
final class a_2 implements g {
    private static final a_2 a = new a_2();

    private a_2() {
    }

    public static g a() {
        return a;
    }

    @Override
    public Object a(e container) {
        return b_2.access$1400(container);
    }
}
