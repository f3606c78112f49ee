package com.allator.beans;

/**
 * Logo of a place on the floor plan: its URL and the rectangle it fills.
 */
public class PlaceLogo {
    private String url;
    private int x;
    private int y;
    private int width;
    private int height;

    public String getUrl() {
        return url;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
