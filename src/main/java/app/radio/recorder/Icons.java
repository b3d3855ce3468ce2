package app.radio.recorder;

/**
 * Mipmap resource IDs; each must equal the one the resource build assigned.
 */
public final class Icons {
    public static final int ic_launcher_foreground = 2131558400;
}
