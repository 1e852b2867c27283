/*
 * Live TV: the live categories beside the chosen category's channels. It opens at the category
 * and channel positions saved in preferences (GlassChannels.openInLive saves them), and with the
 * extra "is_full" it plays that channel at once. A channel row plays its channel through
 * GlassPlayerActivity. When it cannot open (no categories yet, a saved position out of range) it
 * hands the error to GlassGuard.liveFailed, which tells the user and closes the screen.
 */
package com.milerix.ultra.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.milerix.ultra.apps.Constants;
import com.milerix.ultra.apps.LTVApp;
import com.milerix.ultra.glass.GlassChannels;
import com.milerix.ultra.glass.GlassGuard;
import com.milerix.ultra.glass.GlassPlayerActivity;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.CategoryModel;
import com.milerix.ultra.models.EPGChannel;

import java.util.ArrayList;
import java.util.List;

public class LiveActivity extends Activity {

    private PreferenceHelper prefs;
    private List<CategoryModel> categories;
    private List<EPGChannel> channels;
    private ListView channelsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            prefs = new PreferenceHelper(this);
            Constants.getLiveGroupModels(prefs.getSharedPreferenceInvisibleLiveCategories(), this);
            categories = LTVApp.live_categories_filter;
            if (categories == null || categories.isEmpty())
                throw new IllegalStateException("no live categories");
            int catPos = prefs.getSharedPreferenceCategoryPos();
            showCategory(categories.get(catPos));
            int chPos = prefs.getSharedPreferenceChannelPos();
            EPGChannel start = channels.get(chPos);

            List<String> names = new ArrayList<>();
            for (CategoryModel c : categories) names.add(c.getName());
            ListView catView = new ListView(this);
            catView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            catView.setOnItemClickListener((p, v, pos, id) -> {
                prefs.setSharedPreferenceCategoryPos(pos);
                showCategory(categories.get(pos));
            });
            channelsView.setOnItemClickListener((p, v, pos, id) -> {
                prefs.setSharedPreferenceChannelPos(pos);
                play(channels.get(pos));
            });
            LinearLayout root = new LinearLayout(this);
            root.addView(catView, new LinearLayout.LayoutParams(0, -1, 1));
            root.addView(channelsView, new LinearLayout.LayoutParams(0, -1, 2));
            setContentView(root);
            catView.setSelection(catPos);
            channelsView.setSelection(chPos);
            if (getIntent().getBooleanExtra("is_full", false)) play(start);
        } catch (Throwable error) {
            GlassGuard.liveFailed(this, error);
        }
    }

    /** Lists the category's channels in the user's live order. */
    private void showCategory(CategoryModel category) {
        channels = RealmController.with().getLiveChannelsByCategory(category, "",
                prefs.getSharedPreferenceISM3U(), prefs.getSharedPreferenceLiveOrder());
        List<String> names = new ArrayList<>();
        for (EPGChannel c : channels) names.add(c.getName());
        if (channelsView == null) channelsView = new ListView(this);
        channelsView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    /** Plays the channel's stream URL, built by the same rule as the sports guide's picker. */
    private void play(EPGChannel channel) {
        GlassChannels.Ch ch = new GlassChannels.Ch();
        ch.url = channel.getUrl();
        ch.streamId = channel.getStream_id();
        String url = GlassChannels.playUrl(this, ch);
        if (url == null) {
            Toast.makeText(this, "This channel has no stream URL", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(this, GlassPlayerActivity.class)
                .putExtra(GlassPlayerActivity.EXTRA_URL, url)
                .putExtra(GlassPlayerActivity.EXTRA_TITLE, channel.getName())
                .putExtra(GlassPlayerActivity.EXTRA_SUB, channel.getCategory_name()));
    }
}
