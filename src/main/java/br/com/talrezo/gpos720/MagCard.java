/*
 * Runs one magnetic card read at a time and lets a caller poll for its result. A call to
 * magCardTest with no read in progress clears the track buffers, registers a receiver for card
 * status broadcasts and starts an asynchronous read. The read callback decodes each track into
 * trackData and sets status. The receiver flags each track reported by broadcast, and once all
 * three are flagged it sets status, cancels the reader and unregisters itself. Callers poll
 * magCardTest for the status and call magCardRead for each track while the status says a card was
 * read.
 */
package br.com.talrezo.gpos720;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Keep;

import com.ftpos.library.smartpos.magreader.OnMagReadCallback;
import com.ftpos.library.smartpos.magreader.TrackDataInfo;

import java.util.Arrays;

public class MagCard {

    private final static IndentLogger logger = new IndentLogger(MagCard.class.getSimpleName());
    /**
     * Index 0 to 2 holds tracks 1 to 3. Entries are null until the first read starts, and each
     * start fills them with "", so a track the callback skips reads back as "".
     */
    private static final String[] trackData = new String[3];
    /**
     * Flags set by the receiver from broadcast codes; all three true ends the read even if the
     * callback has not reported yet.
     */
    private static final boolean[] trackPresent = new boolean[3];
    private static final CardStatusReceiver receiver = new CardStatusReceiver();
    /**
     * True from the start of a read until the error callback, or until magCardTest hands out a
     * -201 once; while true, calls only report status and start nothing.
     */
    private static boolean reading = false;
    // -1: no result yet, -201: card read, -211: read error
    private static int status = -1;

    private MagCard() {
    }

    @Keep
    public static int magCardTest() {

        if (!reading) {

            status = -1;
            reading = false;
            Arrays.fill(trackData, "");
            reading = true;
            Arrays.fill(trackPresent, false);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fpos.cardinfo.status");
            // The receiver is registered before readMagCard so broadcasts during the read reach
            // it. Each path that ends the read unregisters inside try/catch, because another path
            // may already have done so and Android throws IllegalArgumentException for a receiver
            // that is not registered.
            Content.getAppContext().registerReceiver(receiver, filter);
            DeviceManager.getInstance().getMagReader().readMagCard(1, 0, new OnMagReadCallback() {
                @Override
                public void onError(int code) {

                    // A late error is dropped so it cannot replace a result that is already
                    // recorded.
                    if (status != -1) {

                        return;
                    }

                    status = -211;
                    MagCard.reading = false;

                    if (code != 89) {

                        logger.debug("magCardTest - Error: [%d]", code);
                    }

                    try {

                        Content.getAppContext().unregisterReceiver(MagCard.receiver);

                    } catch (Exception ignore) {
                    }
                }

                @Override
                public void onTrackData(TrackDataInfo trackDataInfo) {

                    byte[] track1 = trackDataInfo.getmTrack1Data();
                    byte[] track2 = trackDataInfo.getmTrack2Data();
                    byte[] track3 = trackDataInfo.getmTrack3Data();

                    // bytesToHex gives two characters per byte, so substring(4) drops the first
                    // two bytes before the rest turns back into text. For example, 5 bytes become
                    // 10 hex characters, then 6, then 3 characters of text. Tracks of two bytes or
                    // fewer stay "".
                    if (track1 != null && track1.length > 2) {

                        logger.debug("track1 - len = [%d]", track1.length);
                        MagCard.trackData[0] = HexUtil.hexStringToText(HexUtil.bytesToHex(track1).substring(4));
                    }

                    if (track2 != null && track2.length > 2) {

                        logger.debug("track2 - len = [%d]", track2.length);
                        MagCard.trackData[1] = HexUtil.hexStringToText(HexUtil.bytesToHex(track2).substring(4));
                    }

                    if (track3 != null && track3.length > 2) {

                        logger.debug("track3 - len = [%d]", track3.length);
                        MagCard.trackData[2] = HexUtil.hexStringToText(HexUtil.bytesToHex(track3).substring(4));
                    }

                    try {

                        Content.getAppContext().unregisterReceiver(MagCard.receiver);

                    } catch (Exception ignore) {

                    }

                    // Status is set only after the tracks are stored, so a poller that sees -201
                    // finds them filled.
                    MagCard.status = -201;
                    logger.debug("magCardTest - Mag Card Presented");
                }
            });
        }

        // Checked after a read starts too, since its callback may come before this returns: a
        // swipe is reported once.
        if (status == -201 && reading) {

            // Clearing reading makes the next call reset the buffers and start a new read, so
            // tracks must be fetched before calling magCardTest again.
            reading = false;
            return -201;
        }

        return status;
    }

    @Keep
    public static String magCardRead(int track, int maxLength) {

        if (status != -201) {

            return "";
        }

        if (track <= 0 || track > 3) {

            return "";
        }

        // A track longer than maxLength yields "" instead of being cut short.
        if (MagCard.trackData[track - 1].length() > maxLength) {

            return "";
        }

        logger.debug("magCardRead - Track%d - len = [%d]", track, MagCard.trackData[track - 1].length());

        return MagCard.trackData[track - 1];
    }

    static final class CardStatusReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            // A broadcast without the extra gives -1 and changes no flag.
            int code = intent.getIntExtra("code", -1);
            logger.debug("MagReceiver :: onReceive :: code = %d", code);

            switch (code) {

                // Codes are paired: 1 or 4 flag track 1, 2 or 5 track 2, 3 or 6 track 3.
                case 1:
                case 4:

                    trackPresent[0] = true;
                    break;

                case 2:
                case 5:

                    trackPresent[1] = true;
                    break;

                case 3:
                case 6:

                    trackPresent[2] = true;
                    break;

                default:
                    break;
            }

            if (trackPresent[0] && trackPresent[1] && trackPresent[2]) {

                // Because reading stays true here, the next magCardTest returns -201 once and
                // clears reading.
                status = -201;

                DeviceManager.getInstance().getMagReader().cancel();

                try {

                    Content.getAppContext().unregisterReceiver(receiver);

                } catch (Exception ignore) {

                }
            }
        }
    }
}
