// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.emv;

/** Status of each track of a swiped card found by Emv.searchCard: 0 read, -1 empty. */
public class TrackData {
    private final int track1Status, track2Status, track3Status;

    TrackData(int track1Status, int track2Status, int track3Status) {
        this.track1Status = track1Status;
        this.track2Status = track2Status;
        this.track3Status = track3Status;
    }

    public int getTrack1errode() { return track1Status; }
    public int getTrack2errode() { return track2Status; }
    public int getTrack3errode() { return track3Status; }
}
