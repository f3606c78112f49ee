package com.allator.beans;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the main menu.
 */
public class MenuRecord {
    private MenuRecordType recordType;

    public MenuRecord(MenuRecordType recordType) {
        this.recordType = recordType;
    }

    /**
     * One row per menu entry, in menu order. The list is mutable: the screen removes entries.
     */
    public static List<MenuRecord> createList() {
        List<MenuRecord> list = new ArrayList<>();
        for (MenuRecordType type : MenuRecordType.values()) {
            list.add(new MenuRecord(type));
        }
        return list;
    }

    public MenuRecordType getRecordType() {
        return recordType;
    }

    public String getTitle(Context context) {
        return context.getString(recordType.getStringId());
    }
}
