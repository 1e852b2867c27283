/*
 * Tells whether the app runs on a television (UI mode type television), which picks the TV or
 * the mobile variant of a screen.
 */
package com.milerix.ultra.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public final class GetSharedInfo {

    private GetSharedInfo() {}

    public static boolean isTVDevice(Context context) {
        UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
