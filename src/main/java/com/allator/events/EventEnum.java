package com.allator.events;

/**
 * Kinds of EventBus events.
 */
public enum EventEnum {
    POLL_GET,
    POLL_RATE
}
