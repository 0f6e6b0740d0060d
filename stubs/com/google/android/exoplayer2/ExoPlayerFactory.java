// Stand-in for ExoPlayerFactory (removed from ExoPlayer before 2.14.2): builds the player with 2.14.2's own builder.
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }
}
