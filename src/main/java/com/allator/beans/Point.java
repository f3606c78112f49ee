package com.allator.beans;

/**
 * A point in a floor plan's coordinates. Parsed by a plain Gson, so the fields are x and y.
 */
public class Point {
    private float x;
    private float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
