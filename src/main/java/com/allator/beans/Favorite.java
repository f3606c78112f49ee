package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A place the user liked (like true) or disliked (like false). Both lists share this table; the
 * flag is set locally.
 */
@DatabaseTable
public class Favorite {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String favLogo;
    @DatabaseField(columnName = "liked")
    private boolean like;

    public Favorite() {
    }

    public Favorite(int id, String title, String favLogo, boolean like) {
        this.id = id;
        this.title = title;
        this.favLogo = favLogo;
        this.like = like;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFavLogo() {
        return favLogo;
    }

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }
}
