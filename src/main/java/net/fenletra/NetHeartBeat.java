package net.fenletra;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Leader election over UDP heartbeats. Every node sends "name id start sent" to address:port
 * every period ms (joining the group when the address is multicast) and listens on port for the
 * others. Of the nodes heard within the last age ms, plus this one, the leader is the one that
 * started first (ties go to the smaller id). A heartbeat whose send time is more than skew ms
 * away from this node's clock is ignored. The first leader is chosen age ms after start, once the
 * others have had time to be heard; leaderChanged() runs on that and on every later change.
 */
public abstract class NetHeartBeat {
  private static Logger logger = Logger.getLogger(NetHeartBeat.class.getName());

  private final String name;
  private final int port;
  private final InetAddress address;
  private final String id;
  private final long started = System.currentTimeMillis();

  private int period, skew, age;
  private DatagramSocket socket;
  private long electFrom;
  /* Other nodes: id -> { start time, local time last heard }. */
  private final HashMap<String, long[]> peers = new HashMap<String, long[]>();
  private volatile String leader = null;

  public NetHeartBeat(String name, short port, InetAddress address) {
    this.name = name;
    this.port = port & 0xffff;
    this.address = address;
    String host;
    try {
      host = InetAddress.getLocalHost().getHostName();
    } catch(IOException e) {
      host = "localhost";
    }
    this.id = host + ":" + ProcessHandle.current().pid() + ":" +
              Integer.toHexString(new Random().nextInt() & 0x7fffffff);
  }

  /**
   * Runs (on the heartbeat thread) whenever the leader changes.
   */
  public abstract void leaderChanged();

  public boolean isLeader() {
    return id.equals(leader);
  }

  /**
   * The leader's id (host:pid:nonce), or null before the first election.
   */
  public String getLeader() {
    return leader;
  }

  /**
   * Opens the socket and starts the sending and listening threads.
   */
  public void start(int period, int skew, int age) throws IOException {
    this.period = period;
    this.skew = skew;
    this.age = age;
    if(address.isMulticastAddress()) {
      MulticastSocket ms = new MulticastSocket(null);
      ms.setReuseAddress(true);
      ms.bind(new InetSocketAddress(port));
      ms.joinGroup(new InetSocketAddress(address, port), null);
      socket = ms;
    } else {
      socket = new DatagramSocket(null);
      socket.setReuseAddress(true);
      socket.setBroadcast(true);
      socket.bind(new InetSocketAddress(port));
    }
    socket.setSoTimeout(period);
    electFrom = System.currentTimeMillis() + age;

    Thread sender = new Thread("NetHeartBeat-send") {
      public void run() {
        while(true) {
          send();
          try { Thread.sleep(NetHeartBeat.this.period); } catch(InterruptedException e) { }
        }
      }
    };
    Thread listener = new Thread("NetHeartBeat-listen") {
      public void run() {
        byte[] buf = new byte[1024];
        while(true) {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          try {
            socket.receive(p);
            hear(new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8));
          } catch(SocketTimeoutException e) {
          } catch(IOException e) {
            logger.error("heartbeat receive failed", e);
            try { Thread.sleep(NetHeartBeat.this.period); } catch(InterruptedException ie) { }
          }
          elect();
        }
      }
    };
    sender.setDaemon(true);
    listener.setDaemon(true);
    listener.start();
    sender.start();
  }

  private void send() {
    String msg = name + " " + id + " " + started + " " + System.currentTimeMillis();
    byte[] b = msg.getBytes(StandardCharsets.UTF_8);
    try {
      socket.send(new DatagramPacket(b, b.length, address, port));
    } catch(IOException e) {
      logger.error("heartbeat send failed", e);
    }
  }

  private void hear(String msg) {
    String[] f = msg.trim().split(" ");
    if(f.length != 4 || !f[0].equals(name) || f[1].equals(id)) return;
    long start, sent;
    try {
      start = Long.parseLong(f[2]);
      sent = Long.parseLong(f[3]);
    } catch(NumberFormatException e) {
      return;
    }
    long now = System.currentTimeMillis();
    if(Math.abs(now - sent) > skew) return;
    synchronized(peers) {
      peers.put(f[1], new long[] { start, now });
    }
  }

  private void elect() {
    long now = System.currentTimeMillis();
    if(now < electFrom) return;
    String best = id;
    long bestStart = started;
    synchronized(peers) {
      Iterator<Map.Entry<String, long[]>> it = peers.entrySet().iterator();
      while(it.hasNext()) {
        Map.Entry<String, long[]> e = it.next();
        long[] v = e.getValue();
        if(now - v[1] > age) {
          it.remove();
          continue;
        }
        if(v[0] < bestStart || (v[0] == bestStart && e.getKey().compareTo(best) < 0)) {
          best = e.getKey();
          bestStart = v[0];
        }
      }
    }
    if(!best.equals(leader)) {
      leader = best;
      try {
        leaderChanged();
      } catch(RuntimeException e) {
        logger.error("leaderChanged failed", e);
      }
    }
  }
}
