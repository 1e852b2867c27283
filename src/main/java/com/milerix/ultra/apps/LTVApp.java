/*
 * The Application: opens the Realm store that holds the playlist when the app starts, and keeps
 * the live categories left visible after the user's filter (Constants.getLiveGroupModels fills
 * them).
 */
package com.milerix.ultra.apps;

import android.app.Application;

import com.milerix.ultra.models.CategoryModel;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class LTVApp extends Application {

    /** The visible live categories, in playlist order. */
    public static List<CategoryModel> live_categories_filter = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }
}
