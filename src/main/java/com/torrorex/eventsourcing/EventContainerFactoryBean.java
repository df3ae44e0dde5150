/*
 * Consumes one RabbitMQ queue and hands each converted message to an EventHandler. The Action it
 * returns decides whether the delivery is acked, requeued, or copied to a delay queue for a later
 * retry. Each instance registers with EventContainerScheduler when constructed.
 * initConnectionAndStart runs from afterPropertiesSet when immediatelyInit is set, otherwise from
 * the scheduler. It declares the exchanges, queues and bindings, builds the listener container and
 * a publishing RabbitTemplate, and starts consuming if autoStart. A retry copy goes to the error
 * exchange with a per-message expiration; once it expires, the delay queue dead-letters it back to
 * the main queue through the error exchange. Retry count, segment and version travel as headers
 * and are mirrored into EventHeadHolder's thread-local for the handler.
 */
package com.torrorex.eventsourcing;

import com.google.common.collect.Maps;
import com.rabbitmq.client.Channel;
import com.torrorex.Conv;
import com.torrorex.YvanUtil;
import com.torrorex.platform.StringUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.beans.factory.InitializingBean;

public class EventContainerFactoryBean<T> implements InitializingBean, ChannelAwareMessageListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventContainerFactoryBean.class);
    /**
     * Prefix of the keys that carry expired messages back to the main queue. For queue "orders"
     * these are "retry_orders" or, for segment 1, "retry_1_orders".
     */
    private static final String RETRY_ROUTING_KEY = "retry";

    /**
     * These three header names are read from each delivery in onMessage and written onto every
     * retry copy.
     */
    private static final String RETRY_MESSAGE_PROP_KEY = "retry_count";
    private static final String RETRY_SEGMENT_MESSAGE_PROP_KEY = "retry_segment";
    private static final String VERSION_PROP_KEY = "version";

    private volatile MessageConverter messageConverter = new SimpleMessageConverter();
    /**
     * When true, afterPropertiesSet initializes at once and the scheduler skips this instance.
     */
    private volatile boolean immediatelyInit = false;
    /**
     * Set before initialization starts, so a repeated call returns after a warning.
     */
    private volatile boolean initConnectionAndStarted = false;
    private volatile boolean autoStart = true;
    private volatile String exchange;
    private volatile String errorExchange;
    private volatile String routingKey;
    private volatile String queue;

    private volatile int concurrentConsumers = 1;
    /**
     * A SegmentRetryStrategy gives one delay queue per segment and computes both segment and TTL.
     * Any other strategy uses one delay queue and getTtl(retryCount).
     */
    private volatile RetryStrategy retryStrategy = RetryStrategy.DEFAULT;
    private volatile String version = "";
    private volatile ConnectionFactory connectionFactory;
    private volatile EventHandler<T> eventHandler;
    private volatile SimpleMessageListenerContainer listenerContainer;
    /**
     * Publishes retry copies. It is created from connectionFactory during initialization only when
     * none was set.
     */
    private volatile RabbitTemplate rabbitTemplate;

    /**
     * When not blank, every consumer of the container uses this same tag.
     */
    private volatile String tag;

    /**
     * Every instance joins the scheduler's list here, so delayStart will initialize it unless
     * immediatelyInit is set.
     */
    public EventContainerFactoryBean() {
        //自动注册事件事件监听
        EventContainerScheduler.getInstance().register(this);
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        if (immediatelyInit) {
            LOGGER.warn("already setting immediately init(not recommend),will cost some time with create connection");
            initConnectionAndStart();
        }
    }

    /**
     * 只能调用一次
     */
    protected void initConnectionAndStart() {
        if (initConnectionAndStarted) {
            LOGGER.warn(String.format("queue:%s init & start twice", getQueue()));
            return;
        }
        initConnectionAndStarted = true;

        // The topology is declared before the container exists, so the queue is there when
        // consumers attach.
        init();
        LOGGER.info("retry queue:" + exchange + " inited.");

        listenerContainer = new SimpleMessageListenerContainer(connectionFactory);
        listenerContainer.setExposeListenerChannel(true);
        listenerContainer.setQueueNames(queue);
        // Manual mode is required because onMessage acks or requeues every delivery itself in its
        // finally block.
        listenerContainer.setAcknowledgeMode(AcknowledgeMode.MANUAL);
        listenerContainer.setMessageListener(this);
        // Minimum and maximum are equal, so the consumer count stays fixed.
        listenerContainer.setConcurrentConsumers(concurrentConsumers);
        listenerContainer.setMaxConcurrentConsumers(concurrentConsumers);
        if (StringUtils.isNotBlank(tag)) {
            listenerContainer.setConsumerTagStrategy(queue -> tag);
        }

        //publish
        if (rabbitTemplate == null) {
            rabbitTemplate = new RabbitTemplate(connectionFactory);
            rabbitTemplate.setMessageConverter(messageConverter);
        }

        // With autoStart false the caller must call start() later. start() and stop() both need
        // listenerContainer, which only exists after this method.
        if (autoStart) {
            start();
        }
    }

    @Override
    public void onMessage(Message message, Channel channel) throws Exception {
        // Every path through the finally block either acks or rejects this tag once, or rejects it
        // when publishing the retry copy fails.
        long deliveryTag = message.getMessageProperties().getDeliveryTag();
        // Headers absent on a first delivery default to 0, so the first retry copy carries
        // retry_count 1.
        int retryCount = Conv.asInteger(message.getMessageProperties().getHeaders().getOrDefault(RETRY_MESSAGE_PROP_KEY, "0"));
        int retrySegment = Conv.asInteger(message.getMessageProperties().getHeaders().getOrDefault(RETRY_SEGMENT_MESSAGE_PROP_KEY, "0"));
        String messageVersion = Conv.NS(message.getMessageProperties().getHeaders().getOrDefault(VERSION_PROP_KEY, ""));
        // Starts as RETRY, so a failure before the handler returns still takes the retry path in
        // the finally block.
        EventHandler.Action action = EventHandler.Action.RETRY;
        Object o = null;
        String objectJson = "null";

        //head体存储到threadlocal
        if (EventHeadHolder.getHeadLocal() == null) {
            EventHeadHolder.setHeadLocal(new EventHead());
        }
        EventHeadHolder.getHeadLocal().setRetryCount(retryCount);
        EventHeadHolder.getHeadLocal().setRetrySegment(retrySegment);
        EventHeadHolder.getHeadLocal().setMessageVersion(messageVersion);

        try {
            o = messageConverter.fromMessage(message);

            // Example: container version "2" with header "1" skips the handler and retries. A
            // missing header or a null container version always reaches the handler.
            if (version != null && !StringUtils.isNullOrEmpty(messageVersion) && !version.equals(messageVersion)) {
                //版本不符合，加入延时队列
                action = EventHandler.Action.RETRY;
                LOGGER.info("version not match,will be putting into retry");
            } else {
                //馈送到消费方实现
                action = eventHandler.handle((T) o);
                // Set only after the handler returns, so the error log below prints "null" when
                // the handler throws.
                objectJson = YvanUtil.toJson(o);
            }

        } catch (Exception e) {
            action = EventHandler.Action.RETRY;
            LOGGER.error("[" + exchange + "].onMessage error, object:" + objectJson, e);
            // The exception propagates after the finally block has parked a retry copy and acked
            // the delivery.
            throw e;
        } finally {
            if (action == EventHandler.Action.RETRY || action == EventHandler.Action.RETRY_WITH_SEGMENT_INCREASE) {
                MessageProperties properties = new MessageProperties();
                // A null object comes from conversion failing or returning null. Nothing is
                // republished, yet the ack below still removes the delivery.
                if (o == null) {
                    LOGGER.info("retry fail, object is null");
                } else {
                    retryCount++;
                    LOGGER.info("retry [" + exchange + "], object:" + objectJson);

                    long ttl;
                    if (action == EventHandler.Action.RETRY_WITH_SEGMENT_INCREASE) {
                        retrySegment++;
                    }

                    if (retryStrategy instanceof SegmentRetryStrategy) {
                        // The strategy may move the segment based on both the segment and the new
                        // count. The TTL is then taken for that adjusted segment.
                        retrySegment = ((SegmentRetryStrategy) retryStrategy).getSegmentIndex(retrySegment, retryCount);
                        ttl = ((SegmentRetryStrategy) retryStrategy).getTtl(retrySegment, retryCount);
                    } else {
                        ttl = retryStrategy.getTtl(retryCount);
                    }
                    properties.getHeaders().put(RETRY_MESSAGE_PROP_KEY, retryCount);
                    properties.getHeaders().put(RETRY_SEGMENT_MESSAGE_PROP_KEY, retrySegment);
                    properties.getHeaders().put(VERSION_PROP_KEY, messageVersion);
                    // A TTL of -1 ends retrying. No copy is sent and the ack below drops the
                    // message.
                    if (ttl == -1) {
                        LOGGER.info("retry end [" + exchange + "], object:" + objectJson + ", retry count:" + retryCount);
                    } else {
                        // The broker reads expiration as milliseconds; the copy waits in the delay
                        // queue until it expires.
                        properties.setExpiration(Conv.NS(ttl));
                        // The copy is built with fresh properties, so only the three retry headers
                        // are set on it.
                        message = messageConverter.toMessage(o, properties);
                        // These keys match the delay-queue bindings declared in init. Queue
                        // "orders" uses key "orders", or "orders_2" for segment 2.
                        String routeKey = getQueue();
                        if (retryStrategy instanceof SegmentRetryStrategy) {
                            routeKey = routeKey + "_" + retrySegment;
                        }
                        try {
                            rabbitTemplate.send(getErrorExchange(), routeKey, message);
                        } catch (AmqpException e) {
                            // Not parked for retry: hand the delivery back instead of leaving it
                            // unacked.
                            channel.basicReject(deliveryTag, true);
                            throw e;
                        }
                    }
                }
            } else if (action == EventHandler.Action.REJECT) {
                LOGGER.warn("reject [" + exchange + "], object:" + objectJson);
            }

            //总是提交requeue或ack
            if (action == EventHandler.Action.PASS) {
                //消息让出
                channel.basicReject(deliveryTag, true);
            } else {
                //ack result
                channel.basicAck(deliveryTag, false);
            }


        }

    }

    /**
     * Builds the retry loop. Expired messages in a delay queue dead-letter to the error exchange
     * with a retry key, and a binding on that key routes them back into the main queue.
     */
    private void init() {
        RabbitAdmin admin = new RabbitAdmin(connectionFactory);
        admin.declareExchange(new DirectExchange(getExchange()));
        admin.declareExchange(new DirectExchange(getErrorExchange()));
        admin.declareQueue(new Queue(getQueue()));
        admin.declareBinding(new Binding(getQueue(), Binding.DestinationType.QUEUE,
                getExchange(), getRoutingKey(), null));

        if (retryStrategy instanceof SegmentRetryStrategy) {
            // Segments run from 0 to getSegmentCount() - 1, each with its own delay queue and
            // return key.
            for (int segmentIndex = 0; segmentIndex < ((SegmentRetryStrategy) retryStrategy).getSegmentCount(); segmentIndex++) {
                Map<String, Object> args = Maps.newHashMap();
                args.put("x-dead-letter-exchange", getErrorExchange());
                args.put("x-dead-letter-routing-key", getRetryRouteKey(segmentIndex));
                // The queue is declared durable, non-exclusive and not auto-deleted. Its arguments
                // send expired messages to the error exchange under the segment's retry key.
                admin.declareQueue(new Queue(getDeadLetterQueueName(segmentIndex), true, false, false, args));
                // onMessage publishes with the key "queue_segment", which lands the copy in that
                // segment's delay queue.
                admin.declareBinding(new Binding(getDeadLetterQueueName(segmentIndex), Binding.DestinationType.QUEUE,
                        getErrorExchange(), getQueue() + "_" + segmentIndex, null));
                // The main queue receives expired messages from this segment through the error
                // exchange.
                admin.declareBinding(new Binding(getQueue(), Binding.DestinationType.QUEUE,
                        getErrorExchange(), getRetryRouteKey(segmentIndex), null));
            }
        } else {
            Map<String, Object> args = Maps.newHashMap();
            args.put("x-dead-letter-exchange", getErrorExchange());
            args.put("x-dead-letter-routing-key", getRetryRouteKey());
            admin.declareQueue(new Queue(getDeadLetterQueueName(), true, false, false, args));
            // The key is the plain queue name, which onMessage uses when the strategy is not
            // segmented.
            admin.declareBinding(new Binding(getDeadLetterQueueName(), Binding.DestinationType.QUEUE,
                    getErrorExchange(), getQueue(), null));
            admin.declareBinding(new Binding(getQueue(), Binding.DestinationType.QUEUE,
                    getErrorExchange(), getRetryRouteKey(), null));
        }
    }

    private String getRetryRouteKey() {
        return RETRY_ROUTING_KEY + "_" + getQueue();
    }

    private String getRetryRouteKey(int segmentIndex) {
        // For segment 0 of queue "orders" this gives "retry_0_orders".
        return RETRY_ROUTING_KEY + "_" + segmentIndex + "_" + getQueue();
    }

    private String getDeadLetterQueueName() {
        return getQueue() + "_retry";
    }

    private String getDeadLetterQueueName(int segmentIndex) {
        // For segment 0 of queue "orders" this gives "orders_0_retry".
        return getQueue() + "_" + segmentIndex + "_retry";
    }

    public void start() {
        listenerContainer.start();
    }

    public void stop() {
        listenerContainer.stop();
    }

    public MessageConverter getMessageConverter() {
        return messageConverter;
    }

    public void setMessageConverter(MessageConverter messageConverter) {
        this.messageConverter = messageConverter;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getErrorExchange() {
        return errorExchange;
    }

    public void setErrorExchange(String errorExchange) {
        this.errorExchange = errorExchange;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public int getConcurrentConsumers() {
        return concurrentConsumers;
    }

    public void setConcurrentConsumers(int concurrentConsumers) {
        this.concurrentConsumers = concurrentConsumers;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    public void setRetryStrategy(RetryStrategy retryStrategy) {
        this.retryStrategy = retryStrategy;
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public EventHandler<T> getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(EventHandler<T> eventHandler) {
        this.eventHandler = eventHandler;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public RabbitTemplate getRabbitTemplate() {
        return rabbitTemplate;
    }

    public void setRabbitTemplate(RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isImmediatelyInit() {
        return immediatelyInit;
    }
}
