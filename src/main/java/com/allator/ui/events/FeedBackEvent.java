package com.allator.ui.events;

import com.allator.beans.FeedBackType;

import java.util.List;

/**
 * EventBus message with the feedback types FeedbackLoader received.
 */
public class FeedBackEvent {
    public List<FeedBackType> types;

    public FeedBackEvent(List<FeedBackType> types) {
        this.types = types;
    }
}
