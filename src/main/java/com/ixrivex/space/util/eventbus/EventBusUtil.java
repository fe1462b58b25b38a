/*
 * Wraps register, unregister and post on the default EventBus, which all subscribers share.
 */
package com.ixrivex.space.util.eventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's events go over the default EventBus.
 */
public class EventBusUtil {
    /**
     * The isRegistered check makes a second register or unregister of the same subscriber do
     * nothing.
     */
    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static void sendEvent(Event event) {
        EventBus.getDefault().post(event);
    }
}
