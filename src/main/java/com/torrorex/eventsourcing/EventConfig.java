/*
 * Plain mutable holder for broker connection properties plus the exchange, error exchange, routing
 * key and version strings that EventContainerFactoryBeanBuilder reads when it wires a consumer
 * container.
 */
package com.torrorex.eventsourcing;

public class EventConfig {
    /**
     * The builder uses this object as the key of its connection-factory cache. Two configs share
     * one CachingConnectionFactory only when their property objects match as map keys.
     */
    private RabbitMqProperties rabbitmq;
    private String exchangeName;
    private String errorExchangeName;
    /**
     * build() passes this to the container as the binding key between the main exchange and its
     * queue.
     */
    private String routeKey;
    private String dlxWaitRoutePrefix;
    private String dlxWaitRouteQueuePrefix;
    /**
     * A message whose non-empty version header differs from this value goes to the retry path, not
     * the handler.
     */
    private String version;

    public RabbitMqProperties getRabbitmq() {
        return rabbitmq;
    }

    public void setRabbitmq(RabbitMqProperties rabbitmq) {
        this.rabbitmq = rabbitmq;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public String getErrorExchangeName() {
        return errorExchangeName;
    }

    public void setErrorExchangeName(String errorExchangeName) {
        this.errorExchangeName = errorExchangeName;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getDlxWaitRoutePrefix() {
        return dlxWaitRoutePrefix;
    }

    public void setDlxWaitRoutePrefix(String dlxWaitRoutePrefix) {
        this.dlxWaitRoutePrefix = dlxWaitRoutePrefix;
    }

    public String getDlxWaitRouteQueuePrefix() {
        return dlxWaitRouteQueuePrefix;
    }

    public void setDlxWaitRouteQueuePrefix(String dlxWaitRouteQueuePrefix) {
        this.dlxWaitRouteQueuePrefix = dlxWaitRouteQueuePrefix;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
