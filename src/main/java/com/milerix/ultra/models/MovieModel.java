/*
 * One movie (VOD stream) of the playlist as stored in Realm. Field names are the playlist's JSON
 * keys, so createAllFromJson fills them; added, num and is_recent are read by name in queries.
 * pro is the watched percentage and time when it was last watched.
 */
package com.milerix.ultra.models;

import io.realm.RealmObject;

public class MovieModel extends RealmObject {

    private String stream_id, name, stream_icon, rating, category_id, category_name, added;
    private int num, pro;
    private long time;
    private boolean is_favorite, is_recent;

    public String getStream_id() { return stream_id; }

    public String getName() { return name; }

    public String getStream_icon() { return stream_icon; }

    public String getRating() { return rating; }

    public String getCategory_id() { return category_id; }

    public String getCategory_name() { return category_name; }

    public int getPro() { return pro; }

    public long getTime() { return time; }

    public boolean isIs_favorite() { return is_favorite; }

    public void setIs_favorite(boolean is_favorite) { this.is_favorite = is_favorite; }
}
