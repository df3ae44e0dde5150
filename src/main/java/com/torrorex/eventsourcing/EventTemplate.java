/*
 * RabbitTemplate subclass that sets a "version" header on each converted send; a consuming
 * container compares it with its own version. The confirm variants run the send on one channel and
 * wait for broker confirmations. The create variant first declares the exchange, queue and
 * binding, then sends with confirm. A user-data map is kept with get, put, remove and clear
 * accessors.
 */
package com.torrorex.eventsourcing;

import com.google.common.collect.Maps;

import java.util.Map;

import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitOperations;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * @Description 自定义事件发送器
 */
public class EventTemplate extends RabbitTemplate {
    /**
     * 60,000 ms is the wait for publisher confirmations in both confirm variants.
     */
    private long PUBLISH_WAIT_TIMEOUT_MILLISECOND = 1000 * 60L;
    // 版本号
    private String version;
    // 用户自定义内容
    private Map<String, Object> extUserData = Maps.newHashMap();

    public EventTemplate(ConnectionFactory connectionFactory) {
        super(connectionFactory);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Object getExtUserData(String key) {
        return extUserData.get(key);
    }

    public void setExtUserData(String key, Object value) {
        this.extUserData.put(key, value);
    }

    public void clearExtUserData(String key) {
        this.extUserData.remove(key);
    }

    public void clearAllExtUserData() {
        this.extUserData.clear();
    }

    @Override
    public void convertAndSend(Object object) throws AmqpException {
        MessageProperties messageProperties = new MessageProperties();
        // Uses the header key that the consuming container reads for its version check.
        messageProperties.setHeader("version", version);
        Message message = this.getMessageConverter().toMessage(object, messageProperties);
        // The built Message goes to the template's default exchange and routing key, keeping the
        // version header.
        super.convertAndSend(message);
    }


    /**
     * 发送事件到指定转发路由
     */
    @Override
    public void convertAndSend(final String routingKey, final Object object) throws AmqpException {
        MessageProperties messageProperties = new MessageProperties();
        messageProperties.setHeader("version", version);
        Message message = this.getMessageConverter().toMessage(object, messageProperties);
        // Sent to the template's default exchange under the given routing key.
        super.convertAndSend(routingKey, message);
    }

    /**
     * 发送确认模式
     */
    public void convertAndSendWithConfirm(final Object object) throws AmqpException {
        // invoke binds the template to one channel for the callback, so the confirmations waited
        // on are for this publish.
        RabbitOperations.OperationsCallback<Boolean> operationsCallback = operations -> {
            // operations is this template, so the overridden convertAndSend adds the version
            // header.
            operations.convertAndSend(object);
            // Blocks up to the 60-second timeout for the broker to confirm.
            operations.waitForConfirms(PUBLISH_WAIT_TIMEOUT_MILLISECOND);
            return true;
        };
        super.invoke(operationsCallback);
    }

    /**
     * 发送确认模式
     */
    public void convertAndSendWithConfirm(final String routingKey, final Object object) throws AmqpException {
        RabbitOperations.OperationsCallback<Boolean> operationsCallback = operations -> {
            operations.convertAndSend(routingKey, object);
            operations.waitForConfirms(PUBLISH_WAIT_TIMEOUT_MILLISECOND);
            return true;
        };
        super.invoke(operationsCallback);
    }


    /**
     * 确认模式并自动创建 exchange 与 queue 的关系
     */
    public void convertAndSendWithCreate(final String queueName, final String routingKey, final Object object) throws AmqpException {
        // Declares against the template's default exchange on every call before sending with
        // confirm.
        createQueueAndBind(this.getExchange(), queueName, routingKey);
        this.convertAndSendWithConfirm(routingKey, object);
    }

    private void createQueueAndBind(String exchange, String queueName, String routingKey) {
        RabbitAdmin admin = new RabbitAdmin(this.getConnectionFactory());
        // A direct exchange routes only on an exact match, so the send reaches the queue only
        // through this routing key.
        admin.declareExchange(new DirectExchange(exchange));
        //queue
        admin.declareQueue(new Queue(queueName));
        admin.declareBinding(new Binding(queueName, Binding.DestinationType.QUEUE, exchange, routingKey, null));
    }

}
