/*
 * Keeps a single process-wide RabbitMQ channel in static fields and publishes alert messages to a
 * configured exchange. init() must run first: it parses the broker host list and settings from the
 * config. Each connect() call tries one host, rotating round-robin from a random starting host,
 * and declares the exchange. talk() publishes with the routing key prefix plus a route,
 * reconnecting when needed, and only when this process is the leader.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.StratconConfig;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.Random;

// This class deals with connecting to the MQ and publishing messages

class RubberDucky {

    private static String host;
    private static String user;
    private static String pass;
    private static String queue;
    private static String virtualhost;
    private static String alert_exchange;
    private static String alert_exchange_type;
    private static String alert_routing_key;
    private static int port;
    private static int heartbeat;
    private static int heartbeat_timer;
    private static int timeout;

    /**
     * Shared by all callers and replaced on each successful connect().
     */
    private static Channel channel;

    // for failover/clustering
    private static String[] hosts;
    /**
     * Index of the host the next connect() will try; it wraps modulo the host count.
     */
    private static int hosts_idx = 0;
    private static int [] ports;

    /**
     * Set true by a successful connect(); after a publish failure talk() assigns it the result of
     * cleanup(), which is false.
     */
    public static boolean is_connected = false;
    /**
     * Limits exception logging to the first of consecutive failed connect() calls; a success
     * resets it.
     */
    public static boolean connect_error = false;

    // read the broker settings from the config
    public static void init(StratconConfig config) {
            // get host info
        hosts = config.getBrokerParameter("hostname").split(",");

        // randomize first host for basic load balance
        Random gen = new Random();
        // The random start index spreads first connection attempts from different processes over
        // the listed hosts.
        hosts_idx = gen.nextInt(hosts.length);

        // run through each host and check for port overrides
        port = Integer.parseInt(config.getBrokerParameter("port","5672"));
        ports = new int[hosts.length];

        for ( int i = 0; i < hosts.length; i++ )
        {
            // An entry may carry its own port as host:port; e.g. "mq1,mq2:5673" with default port
            // 5672 gives hosts mq1 and mq2 with ports 5672 and 5673. An entry containing more than
            // one colon keeps its whole text as the host and uses the default port.
            String[] h_split = hosts[i].split(":");

            if ( 2 == h_split.length )
            {
                hosts[i]=h_split[0];

                ports[i]=Integer.parseInt(h_split[1]);
            }
            else
                ports[i]=port;
        }

        user = config.getBrokerParameter("username","guest");
        pass = config.getBrokerParameter("password","guest");
        queue = config.getBrokerParameter("queue","ernie-{node}-{pid}");
        virtualhost = config.getBrokerParameter("virtualhost","/");
        heartbeat = Integer.parseInt(config.getBrokerParameter("heartbeat","5000"));
        timeout = Integer.parseInt(config.getBrokerParameter("connect_timeout","5000"));
        heartbeat_timer = heartbeat * 3;
        alert_exchange = config.getBrokerParameter("exchange","noit.alerts");
        alert_exchange_type = config.getBrokerParameter("exchangetype","topic");
        // The publish routing key is this prefix joined with the route given to talk(); e.g.
        // "noit.alerts." and "123" give "noit.alerts.123".
        alert_routing_key  = config.getBrokerParameter("routingkey","noit.alerts.");
    }

    public static boolean connect()
    {
        ConnectionFactory factory = new ConnectionFactory();

        // The index advances whether or not this attempt succeeds, so with three hosts and a start
        // index of 2, successive attempts go to hosts 2, 0, 1.
        String attempted_host = hosts[hosts_idx];
        int attempted_port = ports[hosts_idx];
        factory.setHost(attempted_host);
        factory.setPort(attempted_port);

        // rotate to the next host for the following attempt
        hosts_idx=(hosts_idx+1)%hosts.length;

        factory.setUsername(user);
        factory.setPassword(pass);
        factory.setVirtualHost(virtualhost);
        factory.setRequestedHeartbeat(heartbeat);
        factory.setConnectionTimeout(timeout);

        Connection conn=null;

        try {
            conn = factory.newConnection();
            channel = conn.createChannel();
            boolean durable=true;
            boolean internal=false;
            boolean autoDelete=false;
            // The exchange is declared on every connect as durable, not auto-deleted and not
            // internal. A declaration that conflicts with an existing exchange throws and is
            // handled like a connection failure.
            channel.exchangeDeclare(alert_exchange, alert_exchange_type,durable,autoDelete,internal, null);

        } catch (Exception e) {

            // A partly opened connection is aborted, and the short sleep spaces out immediate
            // retries by callers.
            if ( null != conn ) {conn.abort();}
            Ernie.log("Could not connect to mq [" + attempted_host + ":" + attempted_port + "]:", "error");

            if(!connect_error) { Ernie.logException(e); connect_error=true; }
            try { Thread.sleep(10); } catch(Exception ie) { }
            return false;}

        is_connected = true;
        connect_error = false;

        return true;
    }

    public static boolean cleanup()
    {
        // Aborts the channel's connection and then the channel, ignoring any error; it always
        // returns false so talk() can assign the result to is_connected.
        try {
            channel.getConnection().abort();
            channel.abort();
        } catch (Exception ce) {
            // do nothing
        }
        return false;
    }

    public static void talk(String message, String route) {
        // Two passes allow one reconnect-then-publish cycle: when disconnected, the first pass
        // sleeps 1s and connects, and the second publishes. When a publish fails on the first
        // pass, the second pass only reconnects, so that message is not sent again.
        int tries = 2;
        // A non-leader returns without publishing or connecting.
        if(!Ernie.isLeader()) return;
        while ( tries-- > 0 ) {
            if (is_connected) {
                try {
                    // getBytes() encodes with the platform default charset.
                    byte[] messageBytes = message.getBytes();
                    channel.basicPublish(alert_exchange,alert_routing_key+route,null, messageBytes);

                    return;
                } catch (Exception ie) {
                    is_connected = cleanup();
                    Ernie.logException(ie);
                }
            } else {
                try {
                    Thread.sleep(1000);
                    connect();
                } catch (InterruptedException ie) {
                    Ernie.logException(ie);
                }
            }
        }
    }

    public static boolean isConnected() {
        return is_connected;
    }
}
