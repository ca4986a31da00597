/*
 * Plays the game's music and sound effects from one packed resource through MIDP media players.
 * Callers never touch the players directly: playTrack and requestStop only set request fields, and
 * the thread started in the constructor polls them every 5 ms, stopping the current player or
 * starting the requested one. Tracks 0 to 3 and 7 to 13 get their players when loaded. Tracks 4 to
 * 6 are kept as raw bytes in trackData and get a player on first request. loadResources must run
 * before tracks 0 to 6 are played, and loadLateResources before tracks 7 to 13.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class MidiPlayerMidlet extends MIDlet implements Runnable {

    private static Display display;

    public static GameCanvas canvas;

    /**
     * Set once startApp launches the canvas thread, so later startApp calls skip setup; destroyApp
     * clears it.
     */
    private static Thread canvasThread;

    public static boolean enabled = true;

    // Pairs of (offset, length) per track inside the packed sound resource
    private static final int[] trackTable = {6746, 132, 6878, 96, 6974, 102, 7076, 6241, 13317, 830, 14147, 697, 14844, 3174, 18018, 280, 18298, 175, 18473, 193, 18666, 416, 19082, 128, 19210, 102, 19312, 5173};

    // Tracks 4..6 copied back to back, starting at resource offset 13317
    private static byte[] trackData = new byte[4701];

    /**
     * Set by playTrack and cleared by run as it takes requestedTrack.
     */
    private static boolean playRequested;

    private static boolean stopRequested;

    public static int requestedTrack = -1;

    public static int playingTrack = -1;

    /**
     * One slot per trackTable pair; a null slot means no player has been built yet or it was
     * released.
     */
    private static final Player[] players = new Player[14];

    /**
     * Zero means loop forever; any other value goes straight to setLoopCount.
     */
    private static int loopCount;

    public static boolean timingEnabled = true;

    /**
     * Recorded only when track 3 starts and timingEnabled is true.
     */
    public static long trackStartTime;

    public MidiPlayerMidlet() {
        new Thread(this).start();
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    public final void startApp() {
        if (canvasThread == null) {
            display.setCurrent(canvas);
            (canvasThread = new Thread(canvas)).start();
        }
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {
        canvasThread = null;
    }

    /**
     * Polling loop that never returns; it handles a pending stop before a pending play, so a play
     * requested in the same tick still starts.
     */
    public final void run() {
        while (true) {
            if (stopRequested) {
                stopPlayback();
                stopRequested = false;
            }
            if (playRequested) {
                // Taken before acting, so a request made meanwhile waits for the next tick
                playRequested = false;
                int track = requestedTrack;
                try {
                    if (playingTrack != -1 && players[playingTrack] != null) {
                        players[playingTrack].stop();
                    }
                    // Only tracks held in trackData can be built here. The offset is relative to
                    // track 4's start, so track 5 gives 14147 - 13317 = 830, the end of track 4's
                    // 830 bytes.
                    if (track != playingTrack && players[track] == null) {
                        players[track] = createPlayer(track << 1, trackData, trackTable[track << 1] - 13317);
                    }
                    // A requested loop count of 0 becomes -1, which makes the player loop
                    // indefinitely.
                    if (loopCount == 0) {
                        players[track].setLoopCount(-1);
                    } else {
                        players[track].setLoopCount(loopCount);
                    }
                    players[track].realize();
                    players[track].setMediaTime(0L);
                    players[track].start();
                    if (timingEnabled && track == 3) {
                        trackStartTime = System.currentTimeMillis();
                    }
                } catch (Throwable e) {}
                // Any error in the try block is swallowed, yet playingTrack still takes the
                // requested value.
                playingTrack = track;
            }
            try {
                Thread.sleep(5L);
            } catch (Exception e) {}
            Thread.yield();
        }
    }

    // The first byte of a track tells its format: 0 is MIDI, anything else AMR
    private static final Player createPlayer(int pair, byte[] data, int offset) {
        String type;
        if (data[offset] == 0) {
            type = "audio/midi";
        } else {
            type = "audio/amr";
        }
        try {
            // The stream starts one byte past the format byte, with the track's length taken from
            // the next trackTable entry.
            return Manager.createPlayer(new ByteArrayInputStream(data, offset + 1, trackTable[pair + 1]), type);
        } catch (Throwable e) {
            return null;
        }
    }

    public static final void loadResources() {
        for (int track = 0; track < 4; track++) {
            int pair = track << 1;
            GameCanvas.loadChunk(trackTable[pair], trackTable[pair + 1]);
            if (timingEnabled) {
                // Each chunk is read into the shared chunkBuffer, so its player must be built
                // before the next chunk is loaded.
                players[track] = createPlayer(pair, GameCanvas.chunkBuffer, 0);
            }
        }
        int position = 0;
        for (int track = 4; track < 7; track++) {
            int pair = track << 1;
            int length = trackTable[pair + 1];
            // The write position advances by each length: 0, then 830, then 1527, ending at
            // 4701, the size of trackData.
            System.arraycopy(GameCanvas.readBytes(trackTable[pair], length), 0, trackData, position, length);
            position += length;
        }
    }

    public static final void loadLateResources() {
        GameCanvas.openResource("/i");
        for (int track = 7; track < 14; track++) {
            int pair = track << 1;
            GameCanvas.loadChunk(trackTable[pair], trackTable[pair + 1]);
            players[track] = createPlayer(pair, GameCanvas.chunkBuffer, 0);
        }
        GameCanvas.closeResource();
    }

    public static final void playTrack(int track, int loops) {
        // When sound is suspended or option [2][0] is not 1, the request turns into a stop.
        if (!Settings.soundSuspended && GameCanvas.options[2][0] == 1) {
            // Let tracks 3 and 13 finish before switching
            if (playingTrack == 3 && players[3] != null) {
                if (players[3].getState() == Player.STARTED) {
                    return;
                }
                if (track != 3) {
                    // Track 3 has finished here, so its player is dropped when a different track
                    // is requested.
                    players[3] = null;
                }
            }
            if (playingTrack == 13 && players[13] != null && players[13].getState() == Player.STARTED) {
                return;
            }
            loopCount = loops;
            requestedTrack = track;
            playRequested = true;
            return;
        }
        stopRequested = true;
    }

    public static final void requestStop() {
        stopRequested = true;
    }

    public static final void stopPlayback() {
        try {
            if (playingTrack != -1 && players[playingTrack] != null) {
                players[playingTrack].stop();
            }
        } catch (MediaException e) {}
    }

    public static final void releasePlayers() {
        // Counts down, closing and nulling slots 13 through 7, leaving tracks 0 to 6 in place.
        for (int i = 13; i >= 7; i--) {
            if (players[i] != null) {
                players[i].close();
            }
            players[i] = null;
        }
        GameCanvas.releaseLateResources();
    }

    public static final boolean isTimingEnabled() {
        return timingEnabled;
    }

    public static final void clearMusicPlayer() {
        // Drops track 3's player without stopping it first.
        players[3] = null;
    }
}
