// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.magreader;

import android.content.Context;

import com.ftpos.library.smartpos.errcode.ErrCode;

/**
 * The magnetic stripe reader. A card swiped with no read pending is kept until the next read
 * (or Emv.searchCard) takes it. A stand-in-only call swipes a card.
 */
public class MagReader {
    private static String[] swiped;
    private static OnMagReadCallback pending;
    private static MagReader instance;

    private MagReader() {
    }

    public static synchronized MagReader getInstance(Context context) {
        if (instance == null) {
            instance = new MagReader();
        }
        return instance;
    }

    /** Stand-in-only: swipes a card; a pending read gets its tracks, else they are kept. */
    public static void swipeCard(String track1, String track2, String track3) {
        OnMagReadCallback callback;
        synchronized (MagReader.class) {
            callback = pending;
            pending = null;
            swiped = callback == null ? new String[]{track1, track2, track3} : null;
        }
        if (callback != null) {
            callback.onTrackData(new TrackDataInfo(track1, track2, track3));
        }
    }

    /** Stand-in-only: takes the tracks of a swiped card not yet taken by a read, or null. */
    public static synchronized String[] swipedTracks() {
        String[] tracks = swiped;
        swiped = null;
        return tracks;
    }

    /**
     * Delivers a card swiped before on the reader's own thread, as a swipe during the read would
     * come, else keeps the callback for the next swipe.
     */
    public void readMagCard(int mode, int timeout, OnMagReadCallback callback) {
        String[] tracks;
        synchronized (MagReader.class) {
            tracks = swiped;
            swiped = null;
            pending = tracks == null ? callback : null;
        }
        if (tracks != null) {
            new Thread(() -> callback.onTrackData(new TrackDataInfo(tracks[0], tracks[1], tracks[2]))).start();
        }
    }

    /** Ends a pending read with onError. */
    public void cancel() {
        OnMagReadCallback callback;
        synchronized (MagReader.class) {
            callback = pending;
            pending = null;
        }
        if (callback != null) {
            callback.onError(ErrCode.ERR_CANCELLED);
        }
    }
}
