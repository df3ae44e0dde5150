package com.torrorex.eventsourcing;

/**
 * Retries through segments (delay tiers), each with its own retry queue and TTL. Each segment
 * takes its number of retries in turn; past the last segment's retries, retrying ends.
 */
public class SegmentRetryStrategy implements RetryStrategy {
    /**
     * Both arrays are indexed by segment; they need the same length and at least one entry.
     */
    private final int[] segmentRetries;
    private final long[] segmentTtls;

    /**
     * @param segmentRetries how many retries each segment takes, in order
     * @param segmentTtls    the TTL in ms of each segment, in the same order
     */
    public SegmentRetryStrategy(int[] segmentRetries, long[] segmentTtls) {
        this.segmentRetries = segmentRetries;
        this.segmentTtls = segmentTtls;
    }

    public int getSegmentCount() {
        return segmentTtls.length;
    }

    /**
     * The later of the given segment and the one the retry count has reached, at most the last.
     */
    public int getSegmentIndex(int segment, int retryCount) {
        // With retries {2, 3}: count 2 stays in segment 0, count 3 reaches segment 1, and count 9
        // stops at the last.
        int reached = 0;
        int retries = segmentRetries[0];
        while (retryCount > retries && reached < getSegmentCount() - 1) {
            reached++;
            retries += segmentRetries[reached];
        }
        // A raised segment is kept even at a low count, and capped: 5 gives 1.
        return Math.min(Math.max(segment, reached), getSegmentCount() - 1);
    }

    /**
     * The segment's TTL, or -1 once the retry count is past all segments' retries.
     */
    public long getTtl(int segment, int retryCount) {
        // The sum of all segments' retries: {2, 3} gives 5, so count 6 gets -1 whatever the
        // segment.
        int totalRetries = 0;
        for (int retries : segmentRetries) {
            totalRetries += retries;
        }
        // segment must be a valid index into segmentTtls.
        return retryCount > totalRetries ? -1 : segmentTtls[segment];
    }

    @Override
    public long getTtl(int retryCount) {
        // Starting at segment 0 lets the count alone pick the segment.
        return getTtl(getSegmentIndex(0, retryCount), retryCount);
    }
}
