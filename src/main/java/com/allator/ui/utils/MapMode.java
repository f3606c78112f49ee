package com.allator.ui.utils;

/**
 * Map state sent by the map fragment as "name[,floor]".
 */
public enum MapMode {
    MODE_MAP, MODE_ROUTE, MODE_ROUTE_PREPARE
}
