/*
 * Holds the host, port, account and vhost of one broker, with value-based equals and hashCode so
 * that two instances with the same five settings count as the same broker.
 */
package com.torrorex.eventsourcing;

import java.util.Objects;

/**
 * Connection settings of one RabbitMQ broker; equal settings share one connection factory.
 */
public class RabbitMqProperties {
    /**
     * The defaults are the broker's guest account on the standard AMQP port 5672 with the root
     * vhost.
     */
    private String host = "localhost";
    private int port = 5672;
    private String username = "guest";
    private String password = "guest";
    private String vhost = "/";

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    @Override
    public boolean equals(Object o) {
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // instance. Host strings are compared exactly, so host names that differ only in letter
        // case are unequal.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RabbitMqProperties that = (RabbitMqProperties) o;
        return port == that.port && Objects.equals(host, that.host) && Objects.equals(username, that.username)
                && Objects.equals(password, that.password) && Objects.equals(vhost, that.vhost);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal settings give equal hashes.
        return Objects.hash(host, port, username, password, vhost);
    }
}
