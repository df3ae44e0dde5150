/*
 * Callback a container invokes per converted message; its Action result drives ack, requeue or
 * delayed retry.
 */
package com.torrorex.eventsourcing;

public interface EventHandler<E> {
    /**
     * 回调事件事件的业务处理
     */
    EventHandler.Action handle(E event) throws Exception;

    /**
     * ACCEPT and REJECT are both acked and differ only in logging.
     */
    enum Action {
        /**
         * 成功处理
         */
        ACCEPT,
        /**
         * 加入延时重试列表
         */
        RETRY,
        /**
         * 直接丢弃
         */
        REJECT,
        /**
         * 未处理,让出等待下个消费者处理
         */
        PASS,
        /**
         * 加入延时重试列表,segment+1
         */
        RETRY_WITH_SEGMENT_INCREASE
    }
}
