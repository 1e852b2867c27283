/*
 * One series of the playlist as stored in Realm. Field names are the playlist's JSON keys, so
 * createAllFromJson fills them; last_modified and num are read by name in queries. stream_icon
 * holds the series cover.
 */
package com.milerix.ultra.models;

import io.realm.RealmObject;

public class SeriesModel extends RealmObject {

    private String series_id, name, stream_icon, plot, genre, releaseDate, category_id,
            category_name, last_modified;
    private float rating, rating_5based;
    private int num;
    private boolean is_favorite;

    public String getSeries_id() { return series_id; }

    public String getName() { return name; }

    public String getStream_icon() { return stream_icon; }

    public String getPlot() { return plot; }

    public String getGenre() { return genre; }

    public String getReleaseDate() { return releaseDate; }

    public float getRating() { return rating; }

    public float getRating_5based() { return rating_5based; }

    public String getCategory_id() { return category_id; }

    public String getCategory_name() { return category_name; }

    public boolean isIs_favorite() { return is_favorite; }

    public void setIs_favorite(boolean is_favorite) { this.is_favorite = is_favorite; }
}
