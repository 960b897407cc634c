/*
 * Carries one of two event types; receivers branch on its public final type field.
 */
package com.dorsavia.passenger.event;

/**
 * Posted on the default EventBus.
 */
public class AppEvent {
    public enum TYPE {
        NOTIFICATION_MESSAGE_AVAILABLE,
        FLEET_DATA_UPDATED
    }

    public final TYPE type;

    public AppEvent(TYPE type) {
        this.type = type;
    }
}
