/*
 * Builds the list of live categories from the stored channels: each distinct category id and
 * name in channel-number order, less the categories the user hid. The list replaces
 * LTVApp.live_categories_filter.
 */
package com.milerix.ultra.apps;

import android.content.Context;

import com.milerix.ultra.models.CategoryModel;
import com.milerix.ultra.models.EPGChannel;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Constants {

    private Constants() {}

    /**
     * Live categories of the stored channels whose id and name are both absent from invisible;
     * stores them in LTVApp.live_categories_filter. Throws
     * IllegalStateException when the store is not open.
     */
    public static void getLiveGroupModels(List<String> invisible, Context ctx) {
        List<CategoryModel> out = new ArrayList<>();
        Set<List<String>> seen = new HashSet<>();
        for (EPGChannel c : Realm.getDefaultInstance().where(EPGChannel.class)
                .sort("num", Sort.ASCENDING).findAll()) {
            String id = c.getCategory_id(), name = c.getCategory_name();
            if (!seen.add(Arrays.asList(id, name))) continue;
            if (invisible.contains(id) || invisible.contains(name)) continue;
            out.add(new CategoryModel(id, name));
        }
        LTVApp.live_categories_filter = out;
    }
}
