/*
 * Runs the event library end to end against a live broker. Each test builds consumers with
 * EventContainerFactoryBeanBuilder from one per-instance EventConfig, starts them with startAll,
 * publishes through an EventTemplate and reads back what the recording handler queued. The handler
 * turns each delivery into the string "event retryCount segment version", so assertions compare
 * whole strings such as "a 1 0 1". Queue, exchange and route names all derive from the
 * per-instance name. Retry tests end with assertDone, which checks that nothing else arrives and
 * that the named queues are drained.
 */
package com.torrorex.eventsourcing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * The library's jobs against the RabbitMQ broker named by the system property rabbitmq.host
 * (localhost by default). Every bean built here registers with the one scheduler, so each is
 * complete before any delayStart, and names are unique per test.
 */
class EventSourcingTest {
    /**
     * Read once when the class loads; Example reads the same property, so both use one broker.
     */
    private static final String HOST = System.getProperty("rabbitmq.host", "localhost");
    /**
     * One admin on a connection factory of its own serves every test for inspecting queue
     * properties.
     */
    private static final RabbitAdmin ADMIN = new RabbitAdmin(new CachingConnectionFactory(HOST));

    /**
     * JUnit makes a fresh instance for each test method, so each test gets a new nanoTime-based
     * name and its own queues and exchanges. The field must stay declared before config, whose
     * initializer reads it; in the other order every name would start with "null".
     */
    private final String name = "es_test_" + System.nanoTime();
    private final EventConfig config = config(HOST);
    /** Each delivery the handler got: "event retryCount segment version". */
    private final BlockingQueue<String> deliveries = new LinkedBlockingQueue<>();

    /**
     * Sets only the host and the name-based exchange, error exchange, route key and version 1. The
     * builder test calls it again with equal and unequal host strings to probe connection factory
     * sharing.
     */
    private EventConfig config(String host) {
        RabbitMqProperties rabbitmq = new RabbitMqProperties();
        rabbitmq.setHost(host);
        EventConfig eventConfig = new EventConfig();
        eventConfig.setRabbitmq(rabbitmq);
        eventConfig.setExchangeName(name + "_exchange");
        eventConfig.setErrorExchangeName(name + "_error");
        eventConfig.setRouteKey(name + "_route");
        eventConfig.setVersion("1");
        return eventConfig;
    }

    /** A consumer of queue `name` whose handler records each delivery, then answers by `answer`. */
    private EventContainerFactoryBean<String> consumer(EventHandler<String> answer) {
        // The builder fills in exchange, error exchange, routing key, version, converter and
        // connection factory from config, as the builder test checks; only queue and handler are
        // set here.
        EventContainerFactoryBean<String> consumer = EventContainerFactoryBeanBuilder.build(config);
        consumer.setQueue(name);
        consumer.setEventHandler(record(answer));
        return consumer;
    }

    private EventHandler<String> record(EventHandler<String> answer) {
        // The head is read inside the handler call, where the current delivery's retry count,
        // segment and version are available. Recording happens before answer runs, so a delivery
        // whose answer throws is still recorded.
        return event -> {
            EventHead head = EventHeadHolder.getHeadLocal();
            deliveries.add(event + " " + head.getRetryCount() + " " + head.getRetrySegment() + " " + head.getMessageVersion());
            return answer.handle(event);
        };
    }

    private void startAll(String... queues) throws InterruptedException {
        // A zero delay starts every bean registered so far, which is why each bean must be fully
        // set before this call. The loop then waits, up to 30 s per queue, until each queue exists
        // and has a consumer before any test publishes.
        EventContainerScheduler.getInstance().delayStart(0);
        for (String queue : queues) {
            Example.awaitConsumer(ADMIN, queue);
        }
    }

    private EventTemplate template(ConnectionFactory connectionFactory, String version) {
        // The version may be null; the version test uses that to send an event without one.
        EventTemplate template = new EventTemplate(connectionFactory);
        template.setMessageConverter(new Jackson2JsonMessageConverter());
        template.setExchange(config.getExchangeName());
        template.setRoutingKey(config.getRouteKey());
        template.setVersion(version);
        return template;
    }

    private CachingConnectionFactory confirmingConnectionFactory() {
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory(HOST);
        // The confirm and create tests use this factory with SIMPLE confirms. It is made here for
        // one test, so each of those tests destroys it at the end.
        connectionFactory.setPublisherConfirmType(CachingConnectionFactory.ConfirmType.SIMPLE);
        return connectionFactory;
    }

    private String nextDelivery() throws InterruptedException {
        // Waits up to 10 s and gives null on timeout, so a missing delivery fails an assertEquals
        // instead of hanging the test.
        return deliveries.poll(10, TimeUnit.SECONDS);
    }

    /** Asserts that nothing more is delivered and that the queue and its retry queues are empty. */
    private void assertDone(String... retryQueues) throws InterruptedException {
        // 1.5 s of silence stands for no further redelivery; it is longer than the 200 and 300 ms
        // TTLs the retry tests use.
        assertNull(deliveries.poll(1500, TimeUnit.MILLISECONDS));
        // A message count of 0 shows that no event was left requeued on the main queue.
        assertEquals(0, ADMIN.getQueueProperties(name).get(RabbitAdmin.QUEUE_MESSAGE_COUNT));
        for (String retryQueue : retryQueues) {
            assertEquals(0, ADMIN.getQueueProperties(retryQueue).get(RabbitAdmin.QUEUE_MESSAGE_COUNT));
        }
    }

    @Test
    void publishedEventsCarryTheTemplatesVersion() throws Exception {
        EventContainerFactoryBean<String> consumer = consumer(event -> EventHandler.Action.ACCEPT);
        startAll(name);
        EventTemplate template = template(consumer.getConnectionFactory(), "1");
        // The first send names the route key explicitly and the second relies on the template's
        // default routing key; both must reach the queue.
        template.convertAndSend(config.getRouteKey(), "a");
        template.convertAndSend("b");
        // Fields: the event, retry count 0, segment 0, then the template's version 1.
        assertEquals("a 0 0 1", nextDelivery());
        assertEquals("b 0 0 1", nextDelivery());
    }

    @Test
    void publishWithConfirmArrives() throws Exception {
        consumer(event -> EventHandler.Action.ACCEPT);
        startAll(name);
        CachingConnectionFactory connectionFactory = confirmingConnectionFactory();
        EventTemplate template = template(connectionFactory, "1");
        template.convertAndSendWithConfirm("a");
        template.convertAndSendWithConfirm(config.getRouteKey(), "b");
        assertEquals("a 0 0 1", nextDelivery());
        assertEquals("b 0 0 1", nextDelivery());
        connectionFactory.destroy();
    }

    @Test
    void publishWithCreateDeclaresQueueAndBinding() {
        CachingConnectionFactory connectionFactory = confirmingConnectionFactory();
        EventTemplate template = template(connectionFactory, "1");
        // No consumer runs here, so this call itself must declare queue name and bind it with the
        // route key. receive then pulls one message directly, waiting up to 5 s.
        template.convertAndSendWithCreate(name, config.getRouteKey(), "a");
        Message message = template.receive(name, 5000);
        assertNotNull(message);
        assertEquals("a", template.getMessageConverter().fromMessage(message));
        // The version travels as the message header "version".
        assertEquals("1", message.getMessageProperties().getHeaders().get("version"));
        connectionFactory.destroy();
    }

    @Test
    void builderCarriesConfigAndSharesConnectionFactoryPerEqualSettings() {
        EventContainerFactoryBean<String> consumer = consumer(event -> EventHandler.Action.ACCEPT);
        // Equal settings in another config object share the factory; another host spelling does not.
        EventContainerFactoryBean<String> equal = EventContainerFactoryBeanBuilder.build(config(HOST));
        // For a host such as localhost, upper-casing changes the text, and
        // RabbitMqProperties.equals compares host strings exactly, so this config is unequal to
        // the others.
        EventContainerFactoryBean<String> unequal = EventContainerFactoryBeanBuilder.build(config(HOST.toUpperCase()));
        // Later delayStarts start these too, so they are made complete first.
        for (EventContainerFactoryBean<String> other : new EventContainerFactoryBean[]{equal, unequal}) {
            other.setQueue(name);
            other.setEventHandler(event -> EventHandler.Action.ACCEPT);
        }

        assertEquals(config.getExchangeName(), consumer.getExchange());
        assertEquals(config.getErrorExchangeName(), consumer.getErrorExchange());
        assertEquals(config.getRouteKey(), consumer.getRoutingKey());
        assertEquals("1", consumer.getVersion());
        assertInstanceOf(Jackson2JsonMessageConverter.class, consumer.getMessageConverter());
        assertSame(consumer.getConnectionFactory(), equal.getConnectionFactory());
        assertNotSame(consumer.getConnectionFactory(), unequal.getConnectionFactory());
    }

    @Test
    void springBeanDefinitionConsumesOnceStarted() throws Exception {
        // The definition carries config's values; queue, routing key and handler are added as bean
        // property values, as a Spring context would set them.
        BeanDefinitionBuilder definition = EventContainerFactoryBeanBuilder.buildBeanDefBuilder(config);
        definition.addPropertyValue("queue", name);
        definition.addPropertyValue("routingKey", config.getRouteKey());
        definition.addPropertyValue("eventHandler", record(event -> EventHandler.Action.ACCEPT));
        DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
        beanFactory.registerBeanDefinition("consumer", definition.getBeanDefinition());
        // Getting the bean by type makes the bean factory instantiate the definition with the
        // values above; the queue check shows they were applied.
        EventContainerFactoryBean<?> consumer = beanFactory.getBean(EventContainerFactoryBean.class);
        assertEquals(name, consumer.getQueue());

        startAll(name);
        template(consumer.getConnectionFactory(), "1").convertAndSend("a");
        assertEquals("a 0 0 1", nextDelivery());
    }

    @Test
    void delayStartDeclaresQueuesAndStartsEachConsumerOnce() throws Exception {
        EventContainerFactoryBean<String> first = consumer(event -> EventHandler.Action.ACCEPT);
        EventContainerFactoryBean<String> second = consumer(event -> EventHandler.Action.ACCEPT);
        second.setQueue(name + "_second");
        startAll(name, name + "_second");
        // Starting also declared a retry queue for each consumer queue, named with the suffix
        // _retry.
        assertNotNull(ADMIN.getQueueProperties(name + "_retry"));
        assertNotNull(ADMIN.getQueueProperties(name + "_second_retry"));

        // Starting a later consumer visits these again; each must keep its one container.
        EventContainerFactoryBean<String> third = consumer(event -> EventHandler.Action.ACCEPT);
        third.setQueue(name + "_third");
        startAll(name + "_third");
        first.stop();
        // Stopping first must take its queue to zero consumers; a second container left over from
        // the later start would still be consuming.
        assertEquals(0, consumerCount(name));
        // second stays at exactly one consumer, so the repeated start added none.
        assertEquals(1, consumerCount(name + "_second"));
    }

    /**
     * Polls up to 50 times at 100 ms while the count is above zero, which gives a stopped consumer
     * about 5 s to leave. A queue that keeps its consumer, like the second one, takes the full
     * wait and returns its count.
     */
    private int consumerCount(String queue) throws InterruptedException {
        Properties properties = ADMIN.getQueueProperties(queue);
        for (int i = 0; i < 50 && (Integer) properties.get(RabbitAdmin.QUEUE_CONSUMER_COUNT) > 0; i++) {
            Thread.sleep(100);
            properties = ADMIN.getQueueProperties(queue);
        }
        return (Integer) properties.get(RabbitAdmin.QUEUE_CONSUMER_COUNT);
    }

    @Test
    void handlerAnswersAckDropHandBackOrRetry() throws Exception {
        // Remembers events already seen, so throw and pass misbehave only on their first delivery.
        // The second accept finds its entry present but is accepted anyway.
        Set<String> seen = ConcurrentHashMap.newKeySet();
        EventContainerFactoryBean<String> consumer = consumer(event -> {
            boolean first = seen.add(event);
            if (event.equals("throw") && first) {
                throw new IllegalStateException("handler failed");
            }
            if (event.equals("pass") && first) {
                // Long enough for the next event to be prefetched on the same channel.
                Thread.sleep(300);
                return EventHandler.Action.PASS;
            }
            return event.equals("reject") ? EventHandler.Action.REJECT : EventHandler.Action.ACCEPT;
        });
        // Every retry waits 200 ms in the retry queue, and retrying never ends.
        consumer.setRetryStrategy(retryCount -> 200);
        startAll(name);
        EventTemplate template = template(consumer.getConnectionFactory(), "1");

        template.convertAndSend("accept");
        assertEquals("accept 0 0 1", nextDelivery());
        template.convertAndSend("reject");
        // A rejected event is not redelivered: no later delivery of it is expected, and assertDone
        // finds the queue empty.
        assertEquals("reject 0 0 1", nextDelivery());
        // Handing back one event leaves the other in-flight event delivered once.
        template.convertAndSend("pass");
        template.convertAndSend("accept");
        assertEquals("pass 0 0 1", nextDelivery());
        assertEquals("accept 0 0 1", nextDelivery());
        // The handed-back pass comes back with retry count 0, so passing does not count as a
        // retry.
        assertEquals("pass 0 0 1", nextDelivery());
        template.convertAndSend("throw");
        assertEquals("throw 0 0 1", nextDelivery());
        // The throw is retried through name_retry with retry count 1, and is then accepted.
        assertEquals("throw 1 0 1", nextDelivery());
        assertDone(name + "_retry");
    }

    @Test
    void retryComesBackAfterTtlUntilStrategyEndsIt() throws Exception {
        EventContainerFactoryBean<String> consumer = consumer(event -> EventHandler.Action.RETRY);
        // Retries 1 and 2 wait 200 ms. Retry 3 gets -1, so the event is delivered three times and
        // then dropped.
        consumer.setRetryStrategy(retryCount -> retryCount <= 2 ? 200 : -1);
        startAll(name);
        template(consumer.getConnectionFactory(), "1").convertAndSend("a");
        assertEquals("a 0 0 1", nextDelivery());
        assertEquals("a 1 0 1", nextDelivery());
        assertEquals("a 2 0 1", nextDelivery());
        assertDone(name + "_retry");
    }

    @Test
    void segmentRetryGoesThroughEachSegmentsQueue() throws Exception {
        EventContainerFactoryBean<String> consumer = consumer(event -> !event.equals("increase") ? EventHandler.Action.RETRY
                : EventHeadHolder.getHeadLocal().getRetryCount() == 0 ? EventHandler.Action.RETRY_WITH_SEGMENT_INCREASE
                : EventHandler.Action.ACCEPT);
        // Segment 0 allows one retry at 200 ms and segment 1 one at 300 ms. Retry count 1 gives
        // index 0 and TTL 200. Count 2 passes segment 0's single retry, giving index 1 and TTL
        // 300. Count 3 exceeds the total of 2 and gets -1.
        consumer.setRetryStrategy(new SegmentRetryStrategy(new int[]{1, 1}, new long[]{200, 300}));
        startAll(name);
        EventTemplate template = template(consumer.getConnectionFactory(), "1");

        template.convertAndSend("increase");
        assertEquals("increase 0 0 1", nextDelivery());
        // Raising the segment puts the first retry in segment 1 at count 1, because
        // getSegmentIndex keeps the larger of the raised segment and the reached one.
        assertEquals("increase 1 1 1", nextDelivery());
        template.convertAndSend("retry");
        assertEquals("retry 0 0 1", nextDelivery());
        assertEquals("retry 1 0 1", nextDelivery());
        assertEquals("retry 2 1 1", nextDelivery());
        // Each segment has its own retry queue, named by its index.
        assertDone(name + "_0_retry", name + "_1_retry");
    }

    @Test
    void otherVersionIsRetriedUnhandledAndNoVersionIsHandled() throws Exception {
        BlockingQueue<Integer> retries = new LinkedBlockingQueue<>();
        EventContainerFactoryBean<String> consumer = consumer(event -> EventHandler.Action.ACCEPT);
        // The consumer expects version 2, while the first template sends version 1.
        consumer.setVersion("2");
        consumer.setRetryStrategy(retryCount -> {
            retries.add(retryCount);
            // The strategy sees counts 1 and 2, which shows the old event took the retry path
            // twice; at 2 it gets -1 and is dropped.
            return retryCount <= 1 ? 200 : -1;
        });
        startAll(name);

        template(consumer.getConnectionFactory(), "1").convertAndSend("old");
        // Had old reached the handler, its record would come before plain and fail the check
        // below.
        assertEquals(1, retries.poll(10, TimeUnit.SECONDS));
        assertEquals(2, retries.poll(10, TimeUnit.SECONDS));
        // A null template version sends the event without one. The handler still receives it, and
        // the head reports an empty version, hence the trailing space.
        template(consumer.getConnectionFactory(), null).convertAndSend("plain");
        assertEquals("plain 0 0 ", nextDelivery());
        assertDone(name + "_retry");
    }
}
