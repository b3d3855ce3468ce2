// Stand-in for ExoPlayer UI's drawable ids (shrunk R.drawable): the same ids as the app's DrawableRes.
package com.google.android.exoplayer2.ui;

import app.recorder.DrawableRes;

public final class d_2 {
    public static final int exo_icon_pause = DrawableRes.exo_icon_pause;
    public static final int exo_icon_play = DrawableRes.exo_icon_play;
    public static final int exo_icon_stop = DrawableRes.exo_icon_stop;
}
