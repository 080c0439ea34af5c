package cn.welvarex.liveness.util;

import android.content.Context;
import android.media.MediaPlayer;

/** Plays the voice prompt of a motion (a raw resource); one prompt at a time. */
public final class MusicPlayer {
    private static MediaPlayer player;
    private static int playing;

    private MusicPlayer() {
    }

    /** Plays [resId] unless it is already playing; another prompt is stopped first. */
    public static synchronized void play(Context context, int resId) {
        if (resId == 0) {
            return;
        }
        if (player != null && playing == resId && player.isPlaying()) {
            return;
        }
        release();
        player = MediaPlayer.create(context, resId);
        if (player == null) {
            return;
        }
        playing = resId;
        player.start();
    }

    public static synchronized void stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    public static synchronized void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        playing = 0;
    }
}
