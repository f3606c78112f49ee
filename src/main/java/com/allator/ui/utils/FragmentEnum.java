package com.allator.ui.utils;

/**
 * Steps of the favourites master.
 */
public enum FragmentEnum {
    First, Main
}
