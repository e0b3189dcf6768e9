package com.huawei.hms.push;

import android.content.Context;

/**
 * Stand-in for the HMS push SDK's switch, which no reachable registry serves. No push service
 * exists here, so turning push on or off and auto-init change nothing.
 */
public final class HmsMessaging {
    private static final HmsMessaging INSTANCE = new HmsMessaging();

    private HmsMessaging() {
    }

    public static HmsMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public void turnOnPush() {
    }

    public void turnOffPush() {
    }

    public void setAutoInitEnabled(boolean enabled) {
    }
}
