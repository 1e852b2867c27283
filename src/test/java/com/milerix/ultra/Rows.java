/*
 * Test helper: puts playlist rows into the store as the app's own insert call does, from JSON
 * text or from the JSON files of a data folder (movies.json, series.json, channels.json).
 */
package com.milerix.ultra;

import com.milerix.ultra.models.EPGChannel;
import com.milerix.ultra.models.MovieModel;
import com.milerix.ultra.models.SeriesModel;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Rows {
    private Rows() {}

    public static <E extends RealmObject> void put(Class<E> type, String json) {
        Realm.getDefaultInstance().executeTransaction(r -> r.createAllFromJson(type, json));
    }

    /** Loads each of the folder's row files that exists. */
    public static void load(Path dir) throws IOException {
        load(dir.resolve("movies.json"), MovieModel.class);
        load(dir.resolve("series.json"), SeriesModel.class);
        load(dir.resolve("channels.json"), EPGChannel.class);
    }

    private static <E extends RealmObject> void load(Path file, Class<E> type) throws IOException {
        if (Files.exists(file)) put(type, Files.readString(file));
    }

    public static Path data() {
        return Path.of("src/test/resources/data");
    }
}
