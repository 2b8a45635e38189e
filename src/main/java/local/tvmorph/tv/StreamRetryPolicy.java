/*
 * Chooses how to react to a stream error: reconnect to the same source, move to the alternate
 * source, or fail. The instance keeps the reconnect count across sources until reset.
 */
package local.tvmorph.tv;

final class StreamRetryPolicy {
    static final int FAIL = 0, RECONNECT = 1, ALTERNATE = 2;
    private int reconnects;
    private int lastRetriedSource = -1;

    int decide(int sourceIndex, boolean retryAllowed, boolean canAlternate, int what, int extra) {
        boolean transport = "network".equals(StreamFallback.category(what, extra));
        // Reconnect each source at most once; timeouts reconnect even when an alternate exists
        if(retryAllowed && transport && reconnects < 2 && lastRetriedSource != sourceIndex
            && (extra == -1005 || !canAlternate)) {
            reconnects++;
            lastRetriedSource = sourceIndex;
            return RECONNECT;
        }
        if(retryAllowed && canAlternate) return ALTERNATE;
        return FAIL;
    }

    /**
     * With at most two reconnects this gives 1000 ms, then 2000 ms.
     */
    int delayMillis() { return Math.min(2500, reconnects * 1000); }
    void reset() { reconnects = 0; lastRetriedSource = -1; }
}
