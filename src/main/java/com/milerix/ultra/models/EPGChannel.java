/*
 * One live channel of the playlist as stored in Realm. Field names are the playlist's JSON keys,
 * so createAllFromJson fills them; name, num, is_recent and recent_pos are read by name in
 * queries. A recently watched channel has is_recent set, the newest the highest recent_pos.
 */
package com.milerix.ultra.models;

import io.realm.RealmObject;

public class EPGChannel extends RealmObject {

    private String name, stream_icon, stream_id, url, category_id, category_name;
    private int num, recent_pos;
    private boolean is_recent;

    public String getName() { return name; }

    public String getStream_icon() { return stream_icon; }

    public String getStream_id() { return stream_id; }

    public String getUrl() { return url; }

    public String getCategory_id() { return category_id; }

    public String getCategory_name() { return category_name; }

    public int getRecent_pos() { return recent_pos; }

    public void setIs_recent(boolean is_recent) { this.is_recent = is_recent; }

    public void setRecent_pos(int recent_pos) { this.recent_pos = recent_pos; }
}
