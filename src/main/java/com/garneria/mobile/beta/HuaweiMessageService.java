/*
 * Receives Huawei push callbacks, handing each incoming message and each new token to
 * HuaweiPushGate.
 */
package com.garneria.mobile.beta;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public final class HuaweiMessageService extends HmsMessageService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only this service is passed on, not the message itself.
        HuaweiPushGate.message(this);
    }

    @Override
    public void onNewToken(String token) {
        HuaweiPushGate.token(this, token);
    }
}
