package com.allator.events;

import android.os.Bundle;

/**
 * EventBus payload: the event kind with an optional bundle of values.
 */
public class Event {
    private Bundle bundle;
    private EventEnum type;

    public Event(Bundle bundle, EventEnum type) {
        this.bundle = bundle;
        this.type = type;
    }

    public Event(EventEnum type) {
        this(null, type);
    }

    public Bundle getBundle() {
        return bundle;
    }

    public EventEnum getType() {
        return type;
    }
}
