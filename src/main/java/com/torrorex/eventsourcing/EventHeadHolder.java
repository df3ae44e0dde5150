/*
 * Thread-local slot for each consumer thread's EventHead, created once per thread by the
 * container.
 */
package com.torrorex.eventsourcing;

/**
 * 消息头体维护器
 */
public class EventHeadHolder {

    private static ThreadLocal<EventHead> headLocal = new ThreadLocal<>();

    public static EventHead getHeadLocal() {
        return headLocal.get();
    }

    public static void setHeadLocal(EventHead head) {
        headLocal.set(head);
    }
}
