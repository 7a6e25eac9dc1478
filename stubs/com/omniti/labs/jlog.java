/*
 * Stand-in for the jlog journal library, written from Ernie's callers (ErnieJournal,
 * NoitProtocolConnection). Not the real on-disk format: a journal is a directory holding
 *   data       records appended one after another: time (8 bytes, ms), length (4), message bytes
 *   index      one 8-byte offset into data per message; message n (marker n, from 1) is entry n-1
 *   sub.NAME   one per subscriber (NAME URL-encoded): its checkpoint "log marker", the last
 *              message it has read; 0 0 is before the first message
 * There is one segment, so every Id has log 0. Appends take a lock per directory shared by the
 * whole JVM, then a file lock on the index, so writer handles on several threads can append at once.
 */
package com.omniti.labs;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class jlog {
  private static final String SUB_PREFIX = "sub.";
  private static final ConcurrentHashMap<String, Object> dirLocks = new ConcurrentHashMap<String, Object>();

  private final Path dir;
  private final Path data;
  private final Path index;
  private final Object lock;
  private boolean writer = false;
  private String subscriber = null;

  public enum jlog_position { JLOG_BEGIN, JLOG_END }

  public static class jlogIOException extends Exception {
    public jlogIOException(String message, Throwable cause) { super(message, cause); }
  }
  public static class jlogInvalidSubscriberException extends Exception {
    public jlogInvalidSubscriberException(String message) { super(message); }
  }
  public static class jlogSubscriberExistsException extends Exception {
    public jlogSubscriberExistsException(String message) { super(message); }
  }
  public static class jlogAlreadyOpenedException extends Exception {
    public jlogAlreadyOpenedException(String message) { super(message); }
  }
  public static class jlogNotWriterException extends Exception {
    public jlogNotWriterException(String message) { super(message); }
  }
  public static class jlogNotReaderException extends Exception {
    public jlogNotReaderException(String message) { super(message); }
  }

  /** A message position: log (segment, always 0 here) and marker (1 for the first message). */
  public static class Id {
    private long log;
    private long marker;
    private Id(long log, long marker) { this.log = log; this.marker = marker; }
    public long getLog() { return log; }
    public long getMarker() { return marker; }
    /** Moves this Id on to the next message. */
    public void increment() { marker++; }
  }

  /** The unread messages of a reader: count() messages from getStart() on. */
  public static class Interval {
    private final Id start;
    private final int count;
    private Interval(Id start, int count) { this.start = start; this.count = count; }
    public Id getStart() { return start; }
    public int count() { return count; }
  }

  public static class Message {
    private final long time;
    private final byte[] data;
    private Message(long time, byte[] data) { this.time = time; this.data = data; }
    /** Milliseconds since the epoch at which the message was written. */
    public long getTime() { return time; }
    public byte[] getData() { return data; }
  }

  public jlog(String path) {
    dir = Paths.get(path).toAbsolutePath().normalize();
    data = dir.resolve("data");
    index = dir.resolve("index");
    lock = dirLocks.computeIfAbsent(dir.toString(), k -> new Object());
  }

  /** Creates the journal directory and its empty files; fails if a journal is already there. */
  public void init() throws jlogIOException {
    synchronized(lock) {
      try {
        Files.createDirectories(dir);
        Files.createFile(data);
        Files.createFile(index);
      } catch(IOException e) {
        throw new jlogIOException("cannot create journal " + dir + ": " + e, e);
      }
    }
  }

  /** Names of all subscribers, sorted; empty when the directory cannot be read. */
  public String[] list_subscribers() {
    String[] files = dir.toFile().list();
    List<String> subs = new ArrayList<String>();
    if(files != null) {
      for(String f: files) {
        if(f.startsWith(SUB_PREFIX))
          subs.add(URLDecoder.decode(f.substring(SUB_PREFIX.length()), StandardCharsets.UTF_8));
      }
    }
    String[] out = subs.toArray(new String[0]);
    Arrays.sort(out);
    return out;
  }

  /** Adds a subscriber whose first unread message is the journal's first (JLOG_BEGIN) or next one (JLOG_END). */
  public void add_subscriber(String name, jlog_position whence)
      throws jlogSubscriberExistsException, jlogIOException {
    synchronized(lock) {
      if(Files.exists(subFile(name)))
        throw new jlogSubscriberExistsException("subscriber exists: " + name);
      long marker = (whence == jlog_position.JLOG_END) ? messageCount() : 0;
      writeCheckpoint(name, 0, marker);
    }
  }

  public void remove_subscriber(String name) throws jlogInvalidSubscriberException, jlogIOException {
    synchronized(lock) {
      try {
        if(!Files.deleteIfExists(subFile(name)))
          throw new jlogInvalidSubscriberException("no such subscriber: " + name);
      } catch(IOException e) {
        throw new jlogIOException("cannot remove subscriber " + name + ": " + e, e);
      }
    }
  }

  public void open_writer() throws jlogAlreadyOpenedException, jlogIOException {
    if(writer || subscriber != null) throw new jlogAlreadyOpenedException("journal handle already opened");
    if(!Files.isRegularFile(data) || !Files.isRegularFile(index))
      throw new jlogIOException("no journal at " + dir, null);
    writer = true;
  }

  public void open_reader(String name)
      throws jlogInvalidSubscriberException, jlogAlreadyOpenedException, jlogIOException {
    if(writer || subscriber != null) throw new jlogAlreadyOpenedException("journal handle already opened");
    if(!Files.isRegularFile(data) || !Files.isRegularFile(index))
      throw new jlogIOException("no journal at " + dir, null);
    if(!Files.exists(subFile(name)))
      throw new jlogInvalidSubscriberException("no such subscriber: " + name);
    subscriber = name;
  }

  /** Appends one message (the string's UTF-8 bytes) stamped with the current time. */
  public void write(String message) throws jlogNotWriterException, jlogIOException {
    if(!writer) throw new jlogNotWriterException("journal handle not opened for writing");
    byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
    ByteBuffer rec = ByteBuffer.allocate(12 + bytes.length);
    rec.putLong(System.currentTimeMillis()).putInt(bytes.length).put(bytes).flip();
    synchronized(lock) {
      try (FileChannel idx = FileChannel.open(index, StandardOpenOption.READ, StandardOpenOption.WRITE);
           FileChannel dat = FileChannel.open(data, StandardOpenOption.READ, StandardOpenOption.WRITE);
           FileLock fl = idx.lock()) {
        long n = idx.size() / 8;
        long off = dat.size();
        writeFully(dat, rec, off);
        ByteBuffer entry = ByteBuffer.allocate(8);
        entry.putLong(off).flip();
        writeFully(idx, entry, n * 8);
      } catch(IOException e) {
        throw new jlogIOException("cannot append to journal " + dir + ": " + e, e);
      }
    }
  }

  /** Bytes in the journal's data file. */
  public long raw_size() {
    return data.toFile().length();
  }

  /** The messages after this reader's checkpoint, up to the last one written so far. */
  public Interval read_interval() throws jlogNotReaderException, jlogIOException {
    if(subscriber == null) throw new jlogNotReaderException("journal handle not opened for reading");
    long marker = readCheckpoint(subscriber);
    long count = messageCount();
    return new Interval(new Id(0, marker + 1), (int)(count - marker));
  }

  public Message read(Id id) throws jlogNotReaderException, jlogIOException {
    if(subscriber == null) throw new jlogNotReaderException("journal handle not opened for reading");
    try (FileChannel idx = FileChannel.open(index, StandardOpenOption.READ);
         FileChannel dat = FileChannel.open(data, StandardOpenOption.READ)) {
      if(id.log != 0 || id.marker < 1 || id.marker > idx.size() / 8)
        throw new jlogIOException("no message at " + id.log + ":" + id.marker, null);
      ByteBuffer entry = ByteBuffer.allocate(8);
      readFully(idx, entry, (id.marker - 1) * 8);
      long off = entry.getLong(0);
      ByteBuffer head = ByteBuffer.allocate(12);
      readFully(dat, head, off);
      ByteBuffer body = ByteBuffer.allocate(head.getInt(8));
      readFully(dat, body, off + 12);
      return new Message(head.getLong(0), body.array());
    } catch(IOException e) {
      throw new jlogIOException("cannot read journal " + dir + ": " + e, e);
    }
  }

  /** Records that this reader has read everything up to and including id. */
  public void read_checkpoint(Id id) throws jlogNotReaderException, jlogIOException {
    if(subscriber == null) throw new jlogNotReaderException("journal handle not opened for reading");
    synchronized(lock) {
      if(!Files.exists(subFile(subscriber)))
        throw new jlogIOException("subscriber removed: " + subscriber, null);
      writeCheckpoint(subscriber, id.log, id.marker);
    }
  }

  private Path subFile(String name) {
    return dir.resolve(SUB_PREFIX + URLEncoder.encode(name, StandardCharsets.UTF_8));
  }

  private long messageCount() throws jlogIOException {
    try {
      return Files.size(index) / 8;
    } catch(IOException e) {
      throw new jlogIOException("cannot read journal " + dir + ": " + e, e);
    }
  }

  private long readCheckpoint(String name) throws jlogIOException {
    try {
      String[] parts = new String(Files.readAllBytes(subFile(name)), StandardCharsets.UTF_8).trim().split(" ");
      return Long.parseLong(parts[1]);
    } catch(IOException | RuntimeException e) {
      throw new jlogIOException("cannot read checkpoint of " + name + ": " + e, e);
    }
  }

  /* Written whole to a temporary file and renamed over, so a checkpoint is never half written. */
  private void writeCheckpoint(String name, long log, long marker) throws jlogIOException {
    Path target = subFile(name);
    Path tmp = dir.resolve("tmp." + target.getFileName());
    try {
      Files.write(tmp, (log + " " + marker + "\n").getBytes(StandardCharsets.UTF_8));
      Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch(IOException e) {
      throw new jlogIOException("cannot write checkpoint of " + name + ": " + e, e);
    }
  }

  private static void writeFully(FileChannel ch, ByteBuffer buf, long pos) throws IOException {
    while(buf.hasRemaining()) pos += ch.write(buf, pos);
  }

  private static void readFully(FileChannel ch, ByteBuffer buf, long pos) throws IOException {
    while(buf.hasRemaining()) {
      int n = ch.read(buf, pos);
      if(n < 0) throw new IOException("journal file ends early");
      pos += n;
    }
  }
}
