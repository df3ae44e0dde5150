/*
 * Creates consumer containers from an EventConfig, either as an object (build) or as a Spring bean
 * definition (buildBeanDefBuilder). Both get a Jackson JSON converter, the exchange names, the
 * version and a cached CachingConnectionFactory. Connection factories are shared between configs
 * whose RabbitMqProperties are equal as map keys.
 */
package com.torrorex.eventsourcing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;

/**
 * @description: 构建基于RabbitMq的事件容器
 */
public class EventContainerFactoryBeanBuilder {
    /**
     * Nothing removes entries, so each factory is reused for the life of the process.
     */
    private static Map<RabbitMqProperties, CachingConnectionFactory> connectionFactoryMap = new ConcurrentHashMap<>();

    /**
     * The constructor call registers the container with the scheduler. Queue and event handler
     * must still be set before it is initialized.
     */
    public static EventContainerFactoryBean build(EventConfig eventConfig) {
        CachingConnectionFactory connectionFactory = createConnectionFactory(eventConfig);

        EventContainerFactoryBean factory = new EventContainerFactoryBean<>();
        factory.setConnectionFactory(connectionFactory);
        factory.setMessageConverter(new Jackson2JsonMessageConverter());
        factory.setExchange(eventConfig.getExchangeName());
        factory.setErrorExchange(eventConfig.getErrorExchangeName());
        factory.setRoutingKey(eventConfig.getRouteKey());
        factory.setVersion(eventConfig.getVersion());
        
        return factory;
    }

    /**
     * Spring applies these values when it instantiates the bean; its constructor then registers it
     * with the scheduler.
     */
    public static BeanDefinitionBuilder buildBeanDefBuilder(EventConfig eventConfig) {
        CachingConnectionFactory connectionFactory = createConnectionFactory(eventConfig);

        BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(EventContainerFactoryBean.class);
        beanDefinitionBuilder.addPropertyValue("connectionFactory", connectionFactory);
        beanDefinitionBuilder.addPropertyValue("messageConverter", new Jackson2JsonMessageConverter());
        beanDefinitionBuilder.addPropertyValue("exchange", eventConfig.getExchangeName());
        beanDefinitionBuilder.addPropertyValue("errorExchange", eventConfig.getErrorExchangeName());
        beanDefinitionBuilder.addPropertyValue("version", eventConfig.getVersion());

        return beanDefinitionBuilder;
    }

    private static CachingConnectionFactory createConnectionFactory(EventConfig eventConfig) {
        // The lock makes lookup, creation and insertion one step, so concurrent callers with equal
        // properties get the same factory.
        synchronized (connectionFactoryMap) {
            if (connectionFactoryMap.containsKey(eventConfig.getRabbitmq())) {
                return connectionFactoryMap.get(eventConfig.getRabbitmq());
            }
            CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
            connectionFactory.setHost(eventConfig.getRabbitmq().getHost());
            connectionFactory.setPort(eventConfig.getRabbitmq().getPort());
            connectionFactory.setUsername(eventConfig.getRabbitmq().getUsername());
            connectionFactory.setPassword(eventConfig.getRabbitmq().getPassword());
            connectionFactory.setVirtualHost(eventConfig.getRabbitmq().getVhost());
            connectionFactoryMap.putIfAbsent(eventConfig.getRabbitmq(), connectionFactory);
            return connectionFactory;
        }
    }


}
