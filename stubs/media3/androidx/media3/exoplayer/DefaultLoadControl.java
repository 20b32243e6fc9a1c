/*
 * Stand-in for the androidx.media3 library, which no registry here serves. The stand-in player
 * buffers nothing, so the buffer settings are accepted and not used.
 */
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    private DefaultLoadControl() {
    }

    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int playbackMs, int rebufferMs) {
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) {
            return this;
        }

        public Builder setTargetBufferBytes(int bytes) {
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl();
        }
    }
}
