package com.google.firebase.j;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public class c implements h {
    private final String a;
    private final d b;

    c(Set<f> libraries, d heartBeat) {
        // The library string is built once here, so later changes to the set are not reflected in
        // it.
        this.a = a(libraries);
        this.b = heartBeat;
    }

    static h access$1400(com.google.firebase.components.e container) {
        return new c(container.b(f.class), d.b());
    }

    /**
     * Joins entries as "name/version" separated by single spaces, with no trailing space. Order
     * follows the set's iterator. Example: entries (x, 1) and (y, 2) give "x/1 y/2".
     */
    private static String a(Set<f> libraries) {
        StringBuilder builder = new StringBuilder();
        Iterator<f> iterator = libraries.iterator();
        while (iterator.hasNext()) {
            f library = iterator.next();
            builder.append(library.a());
            builder.append('/');
            builder.append(library.b());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    public static com.google.firebase.components.d<h> b() {
        com.google.firebase.components.d.b_2 builder = com.google.firebase.components.d.a(h.class);
        builder.a(n.c(f.class));
        builder.a(b_2.a());
        return builder.b();
    }

    @Override
    public String a() {
        // The space and second list are appended only when that set has entries, which avoids a
        // trailing space.
        if (b.a().isEmpty()) {
            return a;
        }
        return a + " " + a(b.a());
    }
}
