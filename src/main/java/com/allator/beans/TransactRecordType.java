/*
 * Profile menu rows, each tied to the string resource of its title, which TransactRecord resolves
 * with Context.getString.
 */
package com.allator.beans;

import com.allator.R;

/**
 * Rows of the profile menu with their titles.
 */
public enum TransactRecordType {
    Presents(R.string.transact_presents),
    Bonuses(R.string.transact_bonuses),
    Invites(R.string.transact_invites),
    Settings(R.string.transact_settings),
    Favorites(R.string.favorites),
    Feedback(R.string.feedback);

    /**
     * A resource id from R.string rather than text, so a Context is needed to turn it into a
     * title.
     */
    private final int stringId;

    TransactRecordType(int stringId) {
        this.stringId = stringId;
    }

    public int getStringId() {
        return stringId;
    }
}
