// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.magreader;

/** Told the tracks of a swiped card, or that the read ended without one. */
public interface OnMagReadCallback {
    void onError(int code);

    void onTrackData(TrackDataInfo trackDataInfo);
}
