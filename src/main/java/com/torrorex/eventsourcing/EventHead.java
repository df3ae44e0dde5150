/*
 * Per-message header values that the container stores in a thread-local before calling the
 * handler, so handler code can read the current retry count, segment and message version.
 */
package com.torrorex.eventsourcing;

/**
 * 消息头体信息
 */
public class EventHead {

    /**
     * 重试次数
     */
    private int retryCount;
    /**
     * 已属于哪个延时重试段
     */
    private int retrySegment;
    /**
     * 消息版本号
     */
    private String messageVersion;

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetrySegment() {
        return retrySegment;
    }

    public void setRetrySegment(int retrySegment) {
        this.retrySegment = retrySegment;
    }

    public String getMessageVersion() {
        return messageVersion;
    }

    public void setMessageVersion(String messageVersion) {
        this.messageVersion = messageVersion;
    }
}
