package com.allator.beans;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's discount card with its discount categories. An id of 0 or less means no card.
 */
@DatabaseTable
public class DiscountCard {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String number;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Cat> cats;

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public List<Cat> getCats() {
        return cats;
    }

    /**
     * A discount category; its title starts with the percent, e.g. "10% на обувь".
     */
    public static class Cat implements Serializable {
        public String title;
    }
}
