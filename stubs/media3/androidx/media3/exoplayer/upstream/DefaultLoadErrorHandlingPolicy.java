/*
 * Stand-in for the androidx.media3 library, which no registry here serves. The stand-in player
 * makes one request per prepare(), so the retry count is accepted and not used.
 */
package androidx.media3.exoplayer.upstream;

public final class DefaultLoadErrorHandlingPolicy {
    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
    }
}
