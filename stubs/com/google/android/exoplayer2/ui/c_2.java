// Stand-in for ExoPlayer's player view (shrunk name): it shows nothing.
package com.google.android.exoplayer2.ui;

public class c_2 {
    public void a(d.d.b.b.aa player) {
    }
}
