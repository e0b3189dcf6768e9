package com.huawei.agconnect;

import android.content.Context;

/**
 * Stand-in for AppGallery Connect's start-up call, which no reachable registry serves. There is
 * no configuration to load here.
 */
public final class AGConnectInstance {
    private AGConnectInstance() {
    }

    public static void initialize(Context context) {
    }
}
