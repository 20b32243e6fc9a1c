/*
 * Stand-in for the androidx.media3 library, which no registry here serves. The stand-in player
 * decodes and draws nothing, so there are no renderers to configure.
 */
package androidx.media3.exoplayer;

import android.content.Context;

public final class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) {
        return this;
    }
}
