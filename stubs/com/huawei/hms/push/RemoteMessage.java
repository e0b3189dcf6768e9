package com.huawei.hms.push;

/**
 * Stand-in for the HMS push SDK's incoming message. The app reads nothing from it: a push only
 * tells it to fetch its chat rooms.
 */
public class RemoteMessage {
}
