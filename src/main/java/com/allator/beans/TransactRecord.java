package com.allator.beans;

import android.content.Context;

import com.allator.ui.activities.TransactProfileActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the profile menu with the value shown beside its title (null for none).
 */
public class TransactRecord {
    private TransactRecordType recordType;
    private String data;

    public TransactRecord(TransactRecordType recordType, String data) {
        this.recordType = recordType;
        this.data = data;
    }

    /**
     * Rows in the order the profile screens' click handlers expect: my gifts (new gifts count),
     * points history (balance), invite a friend, settings; TransactProfileActivity's also has
     * favourites third and feedback last.
     */
    public static List<TransactRecord> createMenu(Context context, int bonusNew, int balance) {
        List<TransactRecord> list = new ArrayList<>();
        list.add(new TransactRecord(TransactRecordType.Presents, String.valueOf(bonusNew)));
        list.add(new TransactRecord(TransactRecordType.Bonuses, String.valueOf(balance)));
        list.add(new TransactRecord(TransactRecordType.Invites, null));
        list.add(new TransactRecord(TransactRecordType.Settings, null));
        if (context instanceof TransactProfileActivity) {
            list.add(2, new TransactRecord(TransactRecordType.Favorites, null));
            list.add(new TransactRecord(TransactRecordType.Feedback, null));
        }
        return list;
    }

    public TransactRecordType getRecordType() {
        return recordType;
    }

    public String getData() {
        return data;
    }

    public String getTitle(Context context) {
        return context.getString(recordType.getStringId());
    }
}
