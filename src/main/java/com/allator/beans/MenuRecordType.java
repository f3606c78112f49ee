/*
 * Lists the menu entries with their string resource ids. MenuRecord.createList walks values(), so
 * the order of the constants is the order of the menu.
 */
package com.allator.beans;

import com.allator.R;

/**
 * Entries of the main menu with their titles.
 */
public enum MenuRecordType {
    Bonuses(R.string.menu_bonuses),
    Offers(R.string.menu_offers),
    Discount(R.string.menu_discount),
    Profile(R.string.menu_profile),
    Booking(R.string.menu_booking),
    Feed(R.string.menu_feed),
    About(R.string.menu_about);

    /**
     * Resource id that MenuRecord.getTitle resolves through Context.getString.
     */
    private final int stringId;

    MenuRecordType(int stringId) {
        this.stringId = stringId;
    }

    public int getStringId() {
        return stringId;
    }
}
