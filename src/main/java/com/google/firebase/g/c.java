package com.google.firebase.g;

public interface c {
    a_2 a(String sdkName);

    /**
     * Codes run from 0 to 3. COMBINED's 3 equals SDK's 1 plus GLOBAL's 2.
     */
    enum a_2 {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int b;

        a_2(int value) {
            this.b = value;
        }

        public int a() {
            return b;
        }
    }
}
