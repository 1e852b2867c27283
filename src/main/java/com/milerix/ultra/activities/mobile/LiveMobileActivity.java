/*
 * Live TV on phones and tablets: the same screen as LiveActivity, started by name for devices
 * that are not televisions.
 */
package com.milerix.ultra.activities.mobile;

import com.milerix.ultra.activities.LiveActivity;

public class LiveMobileActivity extends LiveActivity {
}
