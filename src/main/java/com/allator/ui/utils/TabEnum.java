package com.allator.ui.utils;

/**
 * Screens of the main activity. The names also travel as strings: the "tab" extra, the nav-bar
 * view tags and the "tabAfterLogin" preference, and they match MenuRecordType/TransactRecordType
 * names where those are sent in their place.
 */
public enum TabEnum {
    Offers, Presents, Map, Parking, Discount, About, Profile, Feed, Places, Restaurants, ServiceOrder
}
