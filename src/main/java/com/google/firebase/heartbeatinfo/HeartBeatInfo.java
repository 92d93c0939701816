/*
 * Maps an SDK name to one of four heartbeat kinds, each carrying the integer that getCode returns.
 */
package com.google.firebase.heartbeatinfo;

public interface HeartBeatInfo {
    HeartBeat getHeartBeatCode(String sdkName);

    /**
     * Codes run from 0 to 3. COMBINED's 3 equals SDK's 1 plus GLOBAL's 2.
     */
    enum HeartBeat {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int code;

        HeartBeat(int value) {
            this.code = value;
        }

        public int getCode() {
            return code;
        }
    }
}
