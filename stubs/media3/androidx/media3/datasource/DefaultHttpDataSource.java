/*
 * Stand-in for the androidx.media3 library, which no registry here serves: the HTTP settings
 * that ExoPlayer uses when it requests a media address.
 */
package androidx.media3.datasource;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {
    }

    public static final class Factory {
        public String userAgent;
        public int connectTimeoutMs;
        public int readTimeoutMs;

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        /** The stand-in follows every redirect, as HttpURLConnection does within one protocol. */
        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            return this;
        }

        /** Only POST requests are affected, and the stand-in sends GETs alone. */
        public Factory setKeepPostFor302Redirects(boolean keep) {
            return this;
        }
    }
}
