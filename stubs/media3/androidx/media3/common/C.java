/*
 * Stand-in for the androidx.media3 library, which no registry here serves: the constants that
 * PlayerActivity passes to the player.
 */
package androidx.media3.common;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int WAKE_MODE_NETWORK = 2;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;

    private C() {
    }
}
