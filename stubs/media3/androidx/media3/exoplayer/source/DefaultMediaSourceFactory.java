/*
 * Stand-in for the androidx.media3 library, which no registry here serves: hands the HTTP
 * settings on to the player that loads each media item.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

public final class DefaultMediaSourceFactory {
    public final DefaultHttpDataSource.Factory http;

    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory http) {
        this.http = http;
    }

    /** The stand-in makes one request per prepare(), so there is nothing to retry. */
    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy policy) {
        return this;
    }
}
