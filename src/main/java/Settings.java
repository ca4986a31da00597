/*
 * Game settings read by the sound code.
 */
public final class Settings {

    /**
     * True while the game's screen is hidden; playTrack then stops instead of playing.
     */
    public static boolean soundSuspended;
}
