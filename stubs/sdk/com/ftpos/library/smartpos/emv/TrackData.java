// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.emv;

/** Status of each track of a swiped card found by Emv.searchCard: 0 read, -1 empty. */
public class TrackData {
    private final int track1, track2, track3;

    TrackData(int track1, int track2, int track3) {
        this.track1 = track1;
        this.track2 = track2;
        this.track3 = track3;
    }

    public int getTrack1errode() { return track1; }
    public int getTrack2errode() { return track2; }
    public int getTrack3errode() { return track3; }
}
