package com.allator.ui;

/**
 * Passes a value from a view or dialog to whoever listens.
 */
public interface InterchangeListener<T> {
    void dataChanged(T data);
}
