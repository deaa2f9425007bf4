// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.magreader;

import java.nio.charset.StandardCharsets;

/**
 * The tracks of a swiped card. Each track is a status byte (0 read, 1 no data), a length byte,
 * then the track text in ASCII.
 */
public class TrackDataInfo {
    private final byte[] track1;
    private final byte[] track2;
    private final byte[] track3;

    TrackDataInfo(String track1, String track2, String track3) {
        this.track1 = encode(track1);
        this.track2 = encode(track2);
        this.track3 = encode(track3);
    }

    private static byte[] encode(String track) {
        byte[] text = track == null ? new byte[0] : track.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[2 + text.length];
        data[0] = (byte) (text.length == 0 ? 1 : 0);
        data[1] = (byte) text.length;
        System.arraycopy(text, 0, data, 2, text.length);
        return data;
    }

    public byte[] getmTrack1Data() {
        return track1.clone();
    }

    public byte[] getmTrack2Data() {
        return track2.clone();
    }

    public byte[] getmTrack3Data() {
        return track3.clone();
    }
}
