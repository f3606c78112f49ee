package com.allator.beans;

import java.util.List;

/**
 * One floor's leg of a route. "path" holds the JSON array of points as a string; MapLoader parses
 * it into pathList.
 */
public class RoutePoint {
    private String from;
    private String to;
    private int floor;
    private String path;
    private transient List<Point> pathList;

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getFloor() {
        return floor;
    }

    public String getPath() {
        return path;
    }

    public List<Point> getPathList() {
        return pathList;
    }

    public void setPathList(List<Point> pathList) {
        this.pathList = pathList;
    }
}
