/*
 * Details of one movie, read from the store by the "stream_id" extra: poster, name, rating and
 * category. show() lays out an info screen and serves SeriesInfoActivity too.
 */
package com.milerix.ultra.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.MovieModel;

import java.util.List;

public class MovieInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RealmController rc = RealmController.with();
        String id = getIntent().getStringExtra("stream_id");
        List<MovieModel> rows = rc == null || id == null ? null
                : rc.realm.where(MovieModel.class).equalTo("stream_id", id).findAll();
        MovieModel m = rows == null || rows.isEmpty() ? null : rows.get(0);
        if (m == null) show(this, null, getIntent().getStringExtra("name"), "Not in this playlist");
        else show(this, m.getStream_icon(), m.getName(), detail("Rating", m.getRating()),
                detail("Category", m.getCategory_name()));
    }

    /** "label: value", or null when there is no value. */
    static String detail(String label, String value) {
        return value == null || value.isEmpty() ? null : label + ": " + value;
    }

    /** Poster on the left, the name and each non-empty line of details beside it. */
    static void show(Activity a, String poster, String name, String... lines) {
        LinearLayout root = new LinearLayout(a);
        int pad = (int) (24 * a.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        ImageView img = new ImageView(a);
        img.setScaleType(ImageView.ScaleType.FIT_START);
        root.addView(img, new LinearLayout.LayoutParams(pad * 8, pad * 12));
        if (poster != null && !poster.isEmpty()) Glide.with(a).load(poster).into(img);
        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(pad, 0, 0, 0);
        TextView title = new TextView(a);
        title.setText(name);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        text.addView(title);
        for (String line : lines) {
            if (line == null || line.isEmpty()) continue;
            TextView tv = new TextView(a);
            tv.setText(line);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            text.addView(tv);
        }
        root.addView(text);
        a.setContentView(root);
    }
}
