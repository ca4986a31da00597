/*
 * Drives the sound code through MicroEmulator: start() launches the MIDlet headless, reads the
 * private static players array by reflection and waits until loading fills its last slot. Each
 * test then switches sound on and presses 9 before acting, and acts mostly as a user would, by key
 * codes passed to the canvas's keyPressed. Waiting helpers poll a player's state rather than
 * assuming playback starts or stops at once.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/*
 * Runs on the MIDlet as MicroEmulator starts it; its state is static, so all tests share it. The
 * host closes a MIDI player once it has played, so each test begins with fresh players 7 to 13.
 */
public class MidiPlayerMidletTest {

    static Player[] players;

    static String loaded = "";

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MidiPlayerMidlet"});
        Field f = MidiPlayerMidlet.class.getDeclaredField("players");
        f.setAccessible(true);
        players = (Player[]) f.get(null);
        // Polls for at most 400 × 50 ms = 20 s, since slot 13 is the last to be filled.
        for (int i = 0; i < 400 && players[13] == null; i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 14; i++) {
            // Records one character per slot; "PPPP---PPPPPPP" means slots 4 to 6 stayed empty.
            loaded += players[i] == null ? "-" : "P";
        }
    }

    @Before
    public void reset() {
        // Undoes any test that left the sound switch off with KEY_POUND.
        GameCanvas.options[2][0] = 1;
        press(Canvas.KEY_NUM9);
    }

    static void press(int keyCode) {
        MidiPlayerMidlet.canvas.keyPressed(keyCode);
    }

    static void play(int track, int keyCode) {
        // UP adds one modulo 14, so from track 12 reaching track 3 takes five presses (13, 0, 1,
        // 2, 3); the cap of 14 ends the loop even if the track never matches.
        for (int i = 0; i < 14 && GameCanvas.track != track; i++) {
            press(MidiPlayerMidlet.canvas.getKeyCode(Canvas.UP));
        }
        press(keyCode);
    }

    static int fire() {
        // Turns the FIRE game action into this device's key code, which keyPressed maps back to
        // playTrack(track, 1); KEY_NUM0 instead calls playTrack(track, 0).
        return MidiPlayerMidlet.canvas.getKeyCode(Canvas.FIRE);
    }

    // Waits up to 3 s for the player's state to be (or not be) STARTED
    static boolean started(int track, boolean wanted) throws InterruptedException {
        for (int i = 0; i < 60 && (players[track] != null && players[track].getState() == Player.STARTED) != wanted; i++) {
            Thread.sleep(50);
        }
        // Returns the final state, so a caller can assert either outcome; an empty slot counts as
        // not started.
        return players[track] != null && players[track].getState() == Player.STARTED;
    }

    @Test
    public void startShowsCanvas() {
        assertTrue(MidiPlayerMidlet.canvas.isShown());
    }

    @Test
    public void loadingBuildsAllButTracks4To6() {
        assertEquals("PPPP---PPPPPPP", loaded);
    }

    @Test
    public void playing() throws Exception {
        play(8, fire());
        assertTrue(started(8, true));
        assertEquals(8, MidiPlayerMidlet.playingTrack);
        assertFalse(started(8, false));
        press(Canvas.KEY_NUM9);
        play(9, Canvas.KEY_NUM0);
        assertTrue(started(9, true));
        Thread.sleep(1500);
        assertTrue(started(9, true));
        assertNull(players[5]);
        play(5, Canvas.KEY_NUM0);
        assertTrue(started(5, true));
        press(Canvas.KEY_STAR);
    }

    @Test
    public void tracks3And13PlayToTheirEnd() throws Exception {
        long before = System.currentTimeMillis();
        play(3, fire());
        assertTrue(started(3, true));
        assertTrue(MidiPlayerMidlet.trackStartTime >= before);
        play(7, fire());
        // With track 3 playing, this first request for track 7 is expected not to start it, and
        // track 3 is expected to stop by itself within 3 s.
        assertFalse(started(7, true));
        assertFalse(started(3, false));
        play(7, fire());
        assertTrue(started(7, true));
        assertNull(players[3]);
        play(13, fire());
        assertTrue(started(13, true));
        play(8, fire());
        assertFalse(started(8, true));
        assertEquals(13, MidiPlayerMidlet.playingTrack);
    }

    @Test
    public void starStops() throws Exception {
        play(7, Canvas.KEY_NUM0);
        assertTrue(started(7, true));
        press(Canvas.KEY_STAR);
        assertFalse(started(7, false));
    }

    @Test
    public void soundOffStopsAndStartsNone() throws Exception {
        play(7, Canvas.KEY_NUM0);
        assertTrue(started(7, true));
        press(Canvas.KEY_POUND);
        press(Canvas.KEY_NUM0);
        assertFalse(started(7, false));
        press(Canvas.KEY_POUND);
        assertTrue(started(7, true));
    }

    @Test
    public void hiddenCanvasSuspendsSound() throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        play(7, Canvas.KEY_NUM0);
        assertTrue(started(7, true));
        display.setCurrent(new Form("call"));
        assertFalse(started(7, false));
        // Called directly because a hidden canvas gets no key presses.
        MidiPlayerMidlet.playTrack(8, 1);
        assertFalse(started(8, true));
        display.setCurrent(MidiPlayerMidlet.canvas);
        // Waits up to 3 s for showNotify to clear the flag before playing again.
        for (int i = 0; i < 60 && Settings.soundSuspended; i++) {
            Thread.sleep(50);
        }
        MidiPlayerMidlet.playTrack(8, 1);
        assertTrue(started(8, true));
    }

    @Test
    public void releaseAndReload() throws Exception {
        press(Canvas.KEY_NUM7);
        assertNull(players[10]);
        assertNull(GameCanvas.chunkBuffer);
        play(10, fire());
        // Gives a request time to act, showing that after release no player is rebuilt until key 9
        // reloads.
        Thread.sleep(200);
        assertNull(players[10]);
        press(Canvas.KEY_NUM9);
        play(10, fire());
        assertTrue(started(10, true));
    }
}
