// Stand-in for ExoPlayer UI's drawable ids (shrunk R.drawable): the same ids as the app's DrawableRes.
package com.google.android.exoplayer2.ui;

public final class d_2 {
    public static final int exo_icon_pause = 2131165331;
    public static final int exo_icon_play = 2131165332;
    public static final int exo_icon_stop = 2131165340;
}
