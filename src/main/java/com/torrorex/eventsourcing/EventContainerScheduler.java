/*
 * Process-wide registry that receives each container at construction. On delayStart it sleeps on a
 * background thread, then initializes and starts every registered container not already
 * initialized at once.
 */
package com.torrorex.eventsourcing;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventContainerScheduler {
    private static final Logger log = LoggerFactory.getLogger(EventContainerScheduler.class);
    /**
     * Created by the first getInstance call.
     */
    private static EventContainerScheduler m_instance;
    /**
     * 已注册的事件容器列表
     */
    private LinkedBlockingQueue<EventContainerFactoryBean> eventContainerFactoryBeanList = new LinkedBlockingQueue<>();

    private EventContainerScheduler() {
    }

    public static EventContainerScheduler getInstance() {
        if (m_instance == null) {
            m_instance = new EventContainerScheduler();
        }
        return m_instance;
    }

    public void register(EventContainerFactoryBean eventContainerFactoryBean) {
        try {
            // The queue is unbounded, so put does not wait for space. An interrupt is only logged
            // and the container is not added.
            eventContainerFactoryBeanList.put(eventContainerFactoryBean);
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
        }
    }

    public void delayStart(int delaySecond) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // The delay is in seconds; 5 gives a 5000 ms sleep. Containers registered during
                // the sleep are included in the pass that follows.
                Thread.sleep(delaySecond * 1000L);
                this.initAndStartAllEventContainer();
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
            }
        });
        // The thread ends once the containers are started.
        executor.shutdown();
    }

    /**
     * 初始化并启动所有的事件容器工厂
     */
    private void initAndStartAllEventContainer() {
        // Entries stay in the queue, so another pass calls initConnectionAndStart again, which
        // only logs a warning.
        for (EventContainerFactoryBean eventContainerFactoryBean : eventContainerFactoryBeanList) {
            //已立即初始化的容器不再重复初始化
            if (!eventContainerFactoryBean.isImmediatelyInit()) {
                eventContainerFactoryBean.initConnectionAndStart();
            }
        }
    }
}
