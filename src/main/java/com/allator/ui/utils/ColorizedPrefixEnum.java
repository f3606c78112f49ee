package com.allator.ui.utils;

/**
 * Mapcode prefixes of the passages a route goes through (as in "lift_2"); they are coloured on
 * the map with the route.
 */
public enum ColorizedPrefixEnum {
    lift, escalator, stairs;

    public static boolean contains(String mapcode) {
        if (mapcode == null) return false;
        for (ColorizedPrefixEnum prefix : values()) {
            if (mapcode.startsWith(prefix.name())) return true;
        }
        return false;
    }
}
