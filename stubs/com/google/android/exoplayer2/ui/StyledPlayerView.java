/*
 * A stand-in for ExoPlayer 2's StyledPlayerView (ExoPlayer 2 is not served by Maven Central, and a
 * media player is a renderer): an empty frame that keeps the player and the controller setting.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class StyledPlayerView extends FrameLayout {

    private Player player;
    private boolean useController = true;

    public StyledPlayerView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }
}
