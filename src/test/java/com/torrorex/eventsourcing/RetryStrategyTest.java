/*
 * Checks the two retry strategies without a broker: the default's cutoff after ten retries, and
 * SegmentRetryStrategy's index and TTL arithmetic for segments of 2 and 3 retries.
 */
package com.torrorex.eventsourcing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RetryStrategyTest {

    @Test
    void defaultRetriesTenTimesWithEqualTtlThenEnds() {
        assertEquals(10000, RetryStrategy.DEFAULT.getTtl(1));
        assertEquals(10000, RetryStrategy.DEFAULT.getTtl(10));
        assertEquals(-1, RetryStrategy.DEFAULT.getTtl(11));
    }

    @Test
    void segmentIndexFollowsRetriesAndRaisedSegmentUpToTheLast() {
        SegmentRetryStrategy strategy = new SegmentRetryStrategy(new int[]{2, 3}, new long[]{100, 1000});
        assertEquals(0, strategy.getSegmentIndex(0, 2));
        // Count 3 exceeds segment 0's 2 retries, so the index moves to 1. Count 9 stays at 1, the
        // last segment.
        assertEquals(1, strategy.getSegmentIndex(0, 3));
        assertEquals(1, strategy.getSegmentIndex(0, 9));
        assertEquals(1, strategy.getSegmentIndex(1, 1));
        // A raised segment of 5 is capped at the last index, 1.
        assertEquals(1, strategy.getSegmentIndex(5, 1));
    }

    @Test
    void segmentTtlIsTheSegmentsUntilAllRetriesAreUsed() {
        SegmentRetryStrategy strategy = new SegmentRetryStrategy(new int[]{2, 3}, new long[]{100, 1000});
        assertEquals(100, strategy.getTtl(0, 2));
        assertEquals(1000, strategy.getTtl(1, 5));
        // 6 exceeds the total of 2 + 3 retries, so the result is -1.
        assertEquals(-1, strategy.getTtl(1, 6));
        assertEquals(100, strategy.getTtl(2));
        assertEquals(1000, strategy.getTtl(3));
        // With a single argument, the index comes from the count alone: 2 stays in segment 0, 3
        // moves to segment 1, and 6 is past every retry.
        assertEquals(-1, strategy.getTtl(6));
    }
}
