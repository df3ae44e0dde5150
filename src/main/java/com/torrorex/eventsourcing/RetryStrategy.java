package com.torrorex.eventsourcing;

/**
 * Decides how long a retried message waits in the retry queue before it is delivered again.
 */
public interface RetryStrategy {
    /**
     * 10,000 ms for each of the first 10 retries, then the end of retrying. Equal TTLs keep the
     * single retry queue in order.
     */
    RetryStrategy DEFAULT = retryCount -> retryCount <= 10 ? 10000L : -1L;

    /**
     * @param retryCount the retry about to be made, 1 on the first
     * @return milliseconds to wait in the retry queue, or -1 to stop retrying and drop the message
     */
    long getTtl(int retryCount);
}
