/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: makes one consumer per broker host, each an amqp-client connection whose queue is bound
 * to the topic exchange mq/exchange with every key of mq/routingkey.
 */
package com.omniti.reconnoiter.broker;

import com.omniti.reconnoiter.StratconConfig;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class MQFactory {
  private static Logger logger = Logger.getLogger(MQFactory.class.getName());

  /**
   * One IMQMQ per entry of the comma list broker/hostname; an entry "host:port" overrides
   * broker/port (default 5672) for that host. The others share broker/username and
   * broker/password (default guest), broker/virtualhost (default /), broker/heartbeat (seconds;
   * the client's default when unset), broker/connect_timeout (ms, default 5000) and broker/queue
   * (a server-named exclusive queue when unset or empty). Nothing connects until IMQMQ.connect().
   */
  public static IMQMQ[] getMQs(StratconConfig conf) {
    int port = Integer.parseInt(conf.getBrokerParameter("port", "5672"));
    String user = conf.getBrokerParameter("username", "guest");
    String pass = conf.getBrokerParameter("password", "guest");
    String vhost = conf.getBrokerParameter("virtualhost", "/");
    String hb = conf.getBrokerParameter("heartbeat");
    Integer heartbeat = hb == null ? null : Integer.valueOf(hb);
    int timeout = Integer.parseInt(conf.getBrokerParameter("connect_timeout", "5000"));
    String queue = conf.getBrokerParameter("queue");
    if (queue != null && queue.isEmpty()) queue = null;
    String exchange = conf.getIepParameter("mq", "exchange");
    List<String> keys = new ArrayList<String>();
    String rkey = conf.getIepParameter("mq", "routingkey");
    if (rkey != null) {
      for (String k : rkey.split(",")) {
        k = k.trim();
        if (!k.isEmpty() && !k.equals("null")) keys.add(k);
      }
    }
    if (keys.isEmpty()) logger.warn("mq/routingkey gives no key: the queues will receive nothing");

    List<IMQMQ> mqs = new ArrayList<IMQMQ>();
    for (String h : conf.getBrokerParameter("hostname").split(",")) {
      h = h.trim();
      if (h.isEmpty()) continue;
      int p = port;
      String[] hp = h.split(":");
      if (hp.length == 2) {
        h = hp[0];
        p = Integer.parseInt(hp[1]);
      }
      mqs.add(new AmqpMQ(h, p, user, pass, vhost, heartbeat, timeout, exchange, queue, keys));
    }
    return mqs.toArray(new IMQMQ[0]);
  }

  private static class AmqpMQ implements IMQMQ {
    /* Unacknowledged deliveries the broker may have in flight to one consumer. */
    private static final int PREFETCH = 1000;
    /* Put on a connection's delivery queue when its consumer goes away. */
    private static final Delivery LOST = new Delivery(null, null, null);

    private final String host;
    private final int port;
    private final String user;
    private final String pass;
    private final String vhost;
    private final Integer heartbeat;
    private final int timeout;
    private final String exchange;
    private final String queue;
    private final List<String> keys;

    private Connection conn;
    private Channel channel;
    /* Deliveries of the current connection; each connect makes a new one. */
    private LinkedBlockingQueue<Delivery> deliveries;
    private String queueName;

    AmqpMQ(String host, int port, String user, String pass, String vhost, Integer heartbeat,
           int timeout, String exchange, String queue, List<String> keys) {
      this.host = host;
      this.port = port;
      this.user = user;
      this.pass = pass;
      this.vhost = vhost;
      this.heartbeat = heartbeat;
      this.timeout = timeout;
      this.exchange = exchange;
      this.queue = queue;
      this.keys = keys;
    }

    /**
     * Connects, declares the exchange (durable topic, as RubberDucky declares its own) and the
     * queue, binds the queue with every key and starts consuming. A named queue is durable and
     * shared; an unnamed one is server-named, exclusive and auto-deleted.
     */
    public synchronized void connect() throws Exception {
      disconnect();
      if (exchange == null) throw new IOException("mq/exchange is not set");
      ConnectionFactory factory = new ConnectionFactory();
      factory.setHost(host);
      factory.setPort(port);
      factory.setUsername(user);
      factory.setPassword(pass);
      factory.setVirtualHost(vhost);
      if (heartbeat != null) factory.setRequestedHeartbeat(heartbeat);
      factory.setConnectionTimeout(timeout);
      // MQListener reconnects itself after a loss.
      factory.setAutomaticRecoveryEnabled(false);
      conn = factory.newConnection();
      try {
        channel = conn.createChannel();
        channel.exchangeDeclare(exchange, "topic", true, false, false, null);
        if (queue == null)
          queueName = channel.queueDeclare().getQueue();
        else
          queueName = channel.queueDeclare(queue, true, false, false, null).getQueue();
        for (String key : keys)
          channel.queueBind(queueName, exchange, key);
        channel.basicQos(PREFETCH);
        final LinkedBlockingQueue<Delivery> q = new LinkedBlockingQueue<Delivery>();
        deliveries = q;
        channel.basicConsume(queueName, false,
            (tag, delivery) -> q.add(delivery),
            tag -> q.add(LOST),
            (tag, sig) -> q.add(LOST));
      } catch (Exception e) {
        disconnect();
        throw e;
      }
      logger.debug("consuming " + queueName + " on " + this);
    }

    public byte[] getMessage() throws Exception {
      LinkedBlockingQueue<Delivery> q;
      Channel ch;
      synchronized (this) {
        q = deliveries;
        ch = channel;
      }
      if (q == null || ch == null) throw new IOException("not connected to " + this);
      Delivery d = q.take();
      if (d == LOST) throw new IOException("consumer on " + this + " was shut down");
      ch.basicAck(d.getEnvelope().getDeliveryTag(), false);
      return d.getBody();
    }

    public synchronized void disconnect() {
      if (conn != null) conn.abort();
      conn = null;
      channel = null;
      deliveries = null;
    }

    public String toString() {
      return "amqp://" + user + "@" + host + ":" + port + " vhost " + vhost + " exchange " + exchange
        + " queue " + (queueName != null ? queueName : queue != null ? queue : "(server-named)")
        + " keys " + keys;
    }
  }
}
