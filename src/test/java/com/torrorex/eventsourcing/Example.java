/*
 * Runs the library by hand. It builds one consumer for example_queue from an EventConfig, starts
 * it through the scheduler and waits until the broker shows a consumer on the queue. It then
 * publishes each argument and waits for the handler to count each one down on a latch. The exit
 * status is 0 only when every argument was handled within 30 s; an exception or a timeout gives 1.
 */
package com.torrorex.eventsourcing;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;

/**
 * Publishes each command-line argument as an event and prints it as the consumer handles it.
 * The broker host comes from the system property rabbitmq.host (localhost by default).
 */
public class Example {

    public static void main(String[] args) {
        boolean handledAll = false;
        try {
            handledAll = run(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The shared connection stays open, so the example ends the JVM itself.
        System.exit(handledAll ? 0 : 1);
    }

    private static boolean run(String[] args) throws Exception {
        RabbitMqProperties rabbitmq = new RabbitMqProperties();
        rabbitmq.setHost(System.getProperty("rabbitmq.host", "localhost"));
        // Each of these setters repeats the RabbitMqProperties default; only the host can differ
        // from it.
        rabbitmq.setPort(5672);
        rabbitmq.setUsername("guest");
        rabbitmq.setPassword("guest");
        rabbitmq.setVhost("/");

        EventConfig config = new EventConfig();
        config.setRabbitmq(rabbitmq);
        config.setExchangeName("example_exchange");
        config.setErrorExchangeName("example_error_exchange");
        config.setRouteKey("example_route");
        config.setVersion("1");

        // One count per argument. With no arguments, await returns true at once and the run exits
        // 0.
        CountDownLatch handled = new CountDownLatch(args.length);
        EventContainerFactoryBean<String> consumer = EventContainerFactoryBeanBuilder.build(config);
        consumer.setQueue("example_queue");
        consumer.setEventHandler(event -> {
            EventHead head = EventHeadHolder.getHeadLocal();
            System.out.println("handled event: " + event + " (retry count " + head.getRetryCount()
                    + ", version " + head.getMessageVersion() + ")");
            handled.countDown();
            return EventHandler.Action.ACCEPT;
        });
        EventContainerScheduler.getInstance().delayStart(0);
        // Publishing only after the broker shows a consumer means each argument finds
        // example_queue already declared and consumed.
        awaitConsumer(new RabbitAdmin(consumer.getConnectionFactory()), "example_queue");

        EventTemplate template = new EventTemplate(consumer.getConnectionFactory());
        template.setMessageConverter(new Jackson2JsonMessageConverter());
        template.setExchange(config.getExchangeName());
        // The routing key is passed with each send rather than set on the template.
        template.setVersion(config.getVersion());
        for (String word : args) {
            template.convertAndSend(config.getRouteKey(), word);
        }

        // Gives false if any count is still left after 30 s.
        boolean all = handled.await(30, TimeUnit.SECONDS);
        consumer.stop();
        return all;
    }

    /**
     * Waits, at most 30 s, until the queue exists and has a consumer.
     */
    static void awaitConsumer(RabbitAdmin admin, String queue) throws InterruptedException {
        // getQueueProperties gives null while the queue does not exist yet, so null means keep
        // polling. It polls every 100 ms until the deadline, then throws IllegalStateException.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            Properties properties = admin.getQueueProperties(queue);
            if (properties != null && (Integer) properties.get(RabbitAdmin.QUEUE_CONSUMER_COUNT) > 0) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("no consumer on queue " + queue);
    }
}
