package com.allator.beans;

/**
 * Subject of a feedback message; shown in a plain list through toString().
 */
public class FeedBackType {
    private int id;
    private String title;

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return title;
    }
}
