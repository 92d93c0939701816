package com.google.firebase.g;

import android.content.Context;

import com.google.firebase.components.e;
import com.google.firebase.components.n;

public class b_2 implements c {
    private d a;

    b_2(Context context) {
        a = d.a(context);
    }

    /**
     * Component definition for c: it declares a Context dependency and builds instances through
     * the a_2 factory.
     */
    public static com.google.firebase.components.d<c> a() {
        com.google.firebase.components.d.b_2 builder = com.google.firebase.components.d.a(c.class);
        builder.a(n.b(Context.class));
        builder.a(com.google.firebase.g.a_2.a());
        return builder.b();
    }

    static c access$1400(e container) {
        return new b_2(container.a(Context.class));
    }

    @Override
    public c.a_2 a(String sdkName) {
        // The clock is read once so both checks use the same timestamp. COMBINED is returned only
        // when both report true.
        long now = System.currentTimeMillis();
        boolean sdkEnabled = a.a(sdkName, now);
        boolean globalEnabled = a.a(now);
        if (sdkEnabled && globalEnabled) {
            return c.a_2.COMBINED;
        }
        if (globalEnabled) {
            return c.a_2.GLOBAL;
        }
        if (sdkEnabled) {
            return c.a_2.SDK;
        }
        return c.a_2.NONE;
    }
}
