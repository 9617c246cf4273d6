package ak.im.utils;

/**
 * The loudness meter of a voice recording.
 */
public class SoundMeter {
}
