package com.allator.loaders;

/**
 * Told by a loader that its data is stored; action is an ActionsEnum name.
 */
public interface LoadListener {
    void loaded(String action);
}
