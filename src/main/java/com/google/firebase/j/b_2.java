package com.google.firebase.j;

/**
 * Stateless singleton factory that delegates construction to c.access$1400 with the container.
 */
final class b_2 implements com.google.firebase.components.g {
    private static final b_2 a = new b_2();

    private b_2() {
    }

    public static com.google.firebase.components.g a() {
        return a;
    }

    @Override
    public Object a(com.google.firebase.components.e container) {
        return c.access$1400(container);
    }
}
