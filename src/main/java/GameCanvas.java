/*
 * The game's screen, only as far as the sound code needs it: it loads the sounds from the packed
 * resource, shows the selected and playing tracks, and maps keys to the sound calls.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    // [2][0] is the sound switch, 1 for on
    public static int[][] options = {{0}, {0}, {1}};

    /**
     * Holds the last chunk read by loadChunk from index 0; the next chunk overwrites it.
     */
    public static byte[] chunkBuffer;

    private static InputStream resource;

    // Resource offset where the last read ended
    private static int position;

    // Track selected with up and down
    static int track;

    public GameCanvas(MIDlet midlet) {}

    public final void run() {
        openResource("/i");
        MidiPlayerMidlet.loadResources();
        closeResource();
        MidiPlayerMidlet.loadLateResources();
        while (true) {
            repaint();
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {}
        }
    }

    public static final void openResource(String name) {
        resource = GameCanvas.class.getResourceAsStream(name);
        position = 0;
    }

    public static final void closeResource() {
        try {
            resource.close();
        } catch (IOException e) {}
        resource = null;
    }

    public static final void loadChunk(int offset, int length) {
        if (chunkBuffer == null || chunkBuffer.length < length) {
            chunkBuffer = new byte[length];
        }
        read(chunkBuffer, offset, length);
    }

    public static final byte[] readBytes(int offset, int length) {
        byte[] data = new byte[length];
        read(data, offset, length);
        return data;
    }

    // Reads length bytes at the absolute offset, which lies at or after the end of the last read
    private static final void read(byte[] data, int offset, int length) {
        try {
            while (position < offset) {
                position += (int) resource.skip(offset - position);
            }
            for (int i = 0; i < length; ) {
                int n = resource.read(data, i, length - i);
                if (n < 0) {
                    throw new IOException("end of resource");
                }
                i += n;
            }
            position += length;
        } catch (IOException e) {}
    }

    public static final void releaseLateResources() {
        chunkBuffer = null;
    }

    protected final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString("Track " + track, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Playing " + MidiPlayerMidlet.playingTrack, 2, 22, Graphics.TOP | Graphics.LEFT);
        g.drawString(options[2][0] == 1 ? "Sound on" : "Sound off", 2, 42, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == KEY_NUM0) {
            MidiPlayerMidlet.playTrack(track, 0);
        } else if (keyCode == KEY_STAR) {
            MidiPlayerMidlet.requestStop();
        } else if (keyCode == KEY_POUND) {
            options[2][0] = 1 - options[2][0];
            MidiPlayerMidlet.playTrack(track, 1);
        } else if (keyCode == KEY_NUM7) {
            MidiPlayerMidlet.releasePlayers();
        } else if (keyCode == KEY_NUM9) {
            MidiPlayerMidlet.loadLateResources();
        } else if (getGameAction(keyCode) == UP) {
            track = (track + 1) % 14;
        } else if (getGameAction(keyCode) == DOWN) {
            track = (track + 13) % 14;
        } else if (getGameAction(keyCode) == FIRE) {
            MidiPlayerMidlet.playTrack(track, 1);
        }
    }

    protected final void hideNotify() {
        Settings.soundSuspended = true;
        MidiPlayerMidlet.requestStop();
    }

    protected final void showNotify() {
        Settings.soundSuspended = false;
    }
}
