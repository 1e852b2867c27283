/*
 * GlassBanners.parse: the root and per-banner "enabled" switches, banners without an image left
 * out, relative images resolved against the endpoint's directory, the action lowercased with
 * "none" as default, and which banners count as having an action.
 */
package com.milerix.ultra.glass;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlassBannersTest {

    private static final String EP = "http://panel.test/app/api/banners.php";

    @Test
    public void parseFiltersResolvesAndNormalises() {
        assertTrue(GlassBanners.parse("", EP).isEmpty());
        assertTrue(GlassBanners.parse("{enabled:0,banners:[{image:'http://cdn.test/a.jpg'}]}", EP).isEmpty());
        List<GlassBanners.Banner> b = GlassBanners.parse("{enabled:1,banners:[{enabled:0,image:'a.jpg'},"
                + "{title:'no image'},{image:' '},{image:'/img/b.jpg',portrait:'img/p.jpg',title:' B ',"
                + "action:' OPEN_URL ',url:' http://u.test '},{image:'http://cdn.test/c.jpg',action:'NONE'},"
                + "{image:'d.jpg'}]}", EP);
        assertEquals(3, b.size());
        GlassBanners.Banner x = b.get(0);
        assertEquals("http://panel.test/app/api/img/b.jpg", x.image);
        assertEquals("http://panel.test/app/api/img/p.jpg", x.imageFor(true));
        assertEquals(x.image, x.imageFor(false));
        assertEquals("B", x.title);
        assertEquals("open_url", x.action);
        assertEquals("http://u.test", x.url);
        assertTrue(x.hasAction());
        assertEquals("http://cdn.test/c.jpg", b.get(1).imageFor(true));
        assertFalse(b.get(1).hasAction());
        assertEquals("none", b.get(2).action);
        assertEquals("http://panel.test/app/api/d.jpg", b.get(2).image);
        assertFalse(b.get(2).hasAction());
    }
}
