/*
 * The launcher screen. It shows the glass home layout of the chosen theme and hands the screen to
 * GlassHome, which fills it. The tabs keep their own click handlers here: Live TV, Movies and
 * Series open their screens, Change and Settings open the theme picker (the home theme is the one
 * setting kept), Reload rebuilds the screen and Exit closes it. Sports is GlassHome's own.
 */
package com.milerix.ultra.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.milerix.ultra.R;
import com.milerix.ultra.activities.mobile.LiveMobileActivity;
import com.milerix.ultra.glass.GlassHome;
import com.milerix.ultra.glass.GlassThemePicker;
import com.milerix.ultra.helper.GetSharedInfo;

public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GlassHome.layoutFor(this, R.layout.glass_home_1));
        onTab(R.id.ly_live, v -> startActivity(new Intent(this, GetSharedInfo.isTVDevice(this)
                ? LiveActivity.class : LiveMobileActivity.class)));
        onTab(R.id.ly_movie, v -> startActivity(VodListActivity.intent(this, false)));
        onTab(R.id.ly_series, v -> startActivity(VodListActivity.intent(this, true)));
        onTab(R.id.ly_change, v -> GlassThemePicker.show(this));
        onTab(R.id.ly_setting, v -> GlassThemePicker.show(this));
        onTab(R.id.ly_reload, v -> recreate());
        onTab(R.id.ly_exit, v -> finish());
        GlassHome.onContentSet(this);
    }

    /** Sets a tab's click handler when the theme's layout has that tab. */
    private void onTab(int id, View.OnClickListener listener) {
        View tab = findViewById(id);
        if (tab != null) tab.setOnClickListener(listener);
    }
}
