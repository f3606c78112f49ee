package com.allator.ui.mvp;

/**
 * Yabonus screen; no members are called on it yet.
 */
public interface YabonusView {
}
