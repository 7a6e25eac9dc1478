/*
 * Serves one client socket that opens with a 4-byte big-endian command word: handle() reads that
 * word on its first call and acts on it on the next call. A word matching an HTTP method start
 * hands the bytes to a small HTTP handler that lists or deletes journal subscribers or returns
 * capabilities JSON. Other words select one of these: streaming journal batches with
 * client-confirmed checkpoints, doing the same for a generated temporary subscriber, returning XML
 * capabilities, or pushing live metric lines. The thread-local current connection is set while
 * handle() runs.
 */
package net.fenletra.ernie;

import com.omniti.labs.jlog;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mortbay.io.Buffer;
import org.mortbay.io.ByteArrayBuffer;
import org.mortbay.io.bio.SocketEndPoint;
import org.mortbay.jetty.HttpParser;
import org.mortbay.log.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NoitProtocolConnection extends ProtocolConnection
{
  /**
   * Shared counter for temporary subscriber names; it only advances inside the synchronized
   * makeTmpSub.
   */
  private static long tmpsub = 1L;
  private static ThreadLocal<NoitProtocolConnection> currentConnection = new ThreadLocal<NoitProtocolConnection>();
  protected jlog _jlog = null;
  protected String subscriberToRemove = null;
  private boolean _handling;
  private boolean _destroy;
  private final Pattern subjectDnPattern = Pattern.compile("CN=(.*?),", Pattern.CASE_INSENSITIVE);
  private String remote_cn = null;

  /**
   * Negative until the command word is read; after that it holds the word as an unsigned 32-bit
   * value.
   */
  private long cmd = -1L;

  /**
   * Static synchronized, so concurrent connections get distinct names; a counter of 26 yields
   * "~0000001a".
   */
  protected static synchronized String makeTmpSub() {
    return String.format("~%08x", tmpsub++);
  }

  private static String versionString() {
    return "ernie.0.1";
  }
  public static String capabilitiesJSON() {
    long now_ms = new Date().getTime();
    // Seconds with millisecond fraction, so 5042 ms becomes "5.042".
    String time = String.format("%d.%03d", now_ms / 1000L, now_ms % 1000L);
    return "{ \"version\": \"" + versionString() + "\",\n" +
           "  \"product\": \"ernie\",\n" +
           "  \"current_time\": \"" + time + "\",\n" +
           "  \"services\": {\n" +
           "    \"0x0\": { \"control_dispatch\": \"control_dispatch\",\n" +
           "               \"commands\": {\n" +
           "                 \"0x7e66feed\": { \"name\": \"log_transit\", \"version\": \"1.0\" },\n" +
           "                 \"0xda7afeed\": { \"name\": \"log_transit\", \"version\": \"1.0\" },\n" +
           "                 \"0xfa57feed\": { \"name\": \"livestream_transit\", \"version\": \"1.0\" },\n" + 
           "                 \"0x43415041\": { \"name\": \"capabilities_transit\", \"version\": \"1.0\" }\n" +
           "               }\n" +
           "             }\n" +
           "  },\n" +
           "  \"modules\": { \"composite\": { \"type\": \"module\" } }\n" +
           "}\n";
  }
  public static String capabilities() {
    long now_ms = new Date().getTime();
    String time = String.format("%d.%03d", now_ms / 1000L, now_ms % 1000L);
    return "<?xml version=\"1.0\" encoding=\"utf8\"?>\n" +
           "<noit_capabilities>\n" +
           "  <product>ernie</product>\n" +
           "  <version>" + versionString() + "</version>\n" +
           "  <current_time>" + time + "</current_time>\n" +
           "  <services>\n" +
           "    <service name=\"control_dispatch\" connected=\"true\">\n" +
           "      <command name=\"log_transit\" version=\"1.0\" code=\"0x7e66feed\"/>\n" +
           "      <command name=\"livestream_transit\" version=\"1.0\" code=\"0xfa57feed\"/>\n" +
           "      <command name=\"log_transit\" version=\"1.0\" code=\"0xda7afeed\"/>\n" +
           "      <command name=\"capabilities_transit\" version=\"1.0\" code=\"0x43415041\"/>\n" +
           "    </service>\n" +
           "  </services>\n" +
           "  <modules>\n" +
           "    <module type=\"module\" name=\"composite\"/>\n" +
           "  </modules>\n" +
           "</noit_capabilities>\n";
  }

  public final long NOIT_CAPABILITIES = 0x43415041L;
  public final long NOIT_JLOG_DATA_FEED = 0xda7afeedL;
  public final long NOIT_JLOG_DATA_TEMP_FEED = 0x7e66feedL;
  public final long NOIT_LIVESTREAM_DATA_FEED = 0xfa57feedL;

  public class NoitHttpHandler extends HttpParser.EventHandler
  {
    /**
     * Response progress: a status line can be sent only from BEGIN, headers only after it, and
     * body data ends the header block.
     */
    public final int BEGIN = 0, STATUS_SENT = 1, HEADERS_SENT = 2;
    protected SocketEndPoint _endp;
    protected String _method, _url;
    protected int _state = BEGIN;

    DocumentBuilderFactory docFactory;

    /**
     * Calls made after the status has gone out do nothing, so the first status written wins.
     */
    protected void sendStatus(int code, String reason) throws IOException {
      if(_state == BEGIN) {
        _endp.flush(new ByteArrayBuffer("HTTP/1.1 " + Integer.toString(code) + " " + reason + "\r\n"));
        _state = STATUS_SENT;
      }
    }
    protected void sendHeader(String hdr, String value) throws IOException {
      if(_state == STATUS_SENT)
        _endp.flush(new ByteArrayBuffer(hdr + ": " + value + "\r\n"));
    }
    /**
     * Writes the blank line that ends the headers before the first body bytes, and a default 200
     * status if none was sent.
     */
    protected void writeBody(Buffer data) throws IOException {
      if(_state == BEGIN)
        sendStatus(200,"OK");
      if(_state == STATUS_SENT) {
        _endp.flush(new ByteArrayBuffer("\r\n"));
        _state = HEADERS_SENT;
      }
      _endp.flush(data);
    }
    protected void writeBody(String data) throws IOException {
      writeBody(new ByteArrayBuffer(data));
    }

    /**
     * Builds a feed/subscribers XML document holding one subscriber element per name and streams
     * it straight to the socket.
     */
    public void handleGetFeed() throws IOException {
      String[] subs = ErnieJournal.listSubscribers();
      try {
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // root elements
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("feed");
        doc.appendChild(rootElement);

        Element subscribers = doc.createElement("subscribers");
        rootElement.appendChild(subscribers);

        // subscriber elements
        if (subs != null) {
          for (int i = 0; i < subs.length; i++) {
            Element subscriber = doc.createElement("subscriber");
            subscriber.appendChild(doc.createTextNode(subs[i]));
            subscribers.appendChild(subscriber);
          }
        }

        // write the document to the connection
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource source = new DOMSource(doc);
        StreamResult result =  new StreamResult(_endp.getOutputStream());

        sendStatus(200, "OK");
        sendHeader("Connection", "close");
        sendHeader("Content-type", "text/xml");
        // Ends the header block so the transformer, which writes directly to the output stream,
        // produces only body bytes.
        writeBody("");
        transformer.transform(source, result);
      } catch(Exception e) {
        sendStatus(500, "ERROR");
        sendHeader("Connection", "close");
        sendHeader("Content-type", "text/plain");
        writeBody(e.toString());
      }
    }

    /**
     * The subscriber name is the URL path with the leading "/feed/" removed.
     */
    public void handleDeleteFeed(String sub) throws IOException {
      boolean success = ErnieJournal.remove(sub);
      if(!success)
        handle404();
      sendStatus(204, "OK");
      sendHeader("Connection", "close");
      sendHeader("Content-type", "text/plain");
      writeBody("");
    }

    public void handleCapabilities() throws IOException {
      sendStatus(200, "OK");
      sendHeader("Connection", "close");
      sendHeader("Content-type", "application/json");
      writeBody(capabilitiesJSON());
    } 

    public void handle404() throws IOException {
      sendStatus(404, "NOT FOUND");
      sendHeader("Connection", "close");
      sendHeader("Content-type", "text/plain");
      writeBody("Endpoint not found.\r\n");
    }

    public NoitHttpHandler(SocketEndPoint endp) {
      docFactory = DocumentBuilderFactory.newInstance();
      _endp = endp;
    }
    public void startRequest(Buffer method, Buffer url, Buffer version)
      throws IOException 
    {
      _method = method.toString();
      _url = url.toString();
    }
    public void startResponse(Buffer version, int status, Buffer reason)
      throws IOException
    {
    }

    public void content(Buffer data) throws IOException { }
    /**
     * Routes on exact method and path; for "/feed/abc" the DELETE branch removes subscriber "abc".
     */
    public void messageComplete(long contentLength) throws IOException {
      if(_method.equals("GET") && _url.equals("/capa.json"))
        handleCapabilities();
      else if(_method.equals("GET") && _url.equals("/feed"))
        handleGetFeed();
      else if(_method.equals("DELETE") && _url.startsWith("/feed/"))
        handleDeleteFeed(_url.substring(6));
      else
        handle404();
    }
  }
  public boolean isHTTP() {
    // The command word is the request's first four bytes read big-endian, so an HTTP request line
    // lands on one of these values.
    if(cmd == 1145392197L /* DELE */ ||
       cmd == 1195725856L /* GET  */ ||
       cmd == 1212498244L /* HEAD */ ||
       cmd == 1347375956L /* POST */ ||
       cmd == 1347769376L /* PUT  */ ||
       cmd == 1296388679L /* MERG */ ) return true;
    return false;
  }

  public void handleHTTP() throws IOException {
    ByteArrayBuffer b = new ByteArrayBuffer(10240);
    // The four bytes already taken as the command word are put back in front so the parser sees
    // the full request line.
    b.put(htonl(cmd));
    long io = _endp.fill(b);
    if(io < 0L) throw new IOException("connection closed");
    HttpParser p = new HttpParser(b, new NoitHttpHandler(_endp));
    p.parse();
    // When one fill did not hold a whole request, a short diagnostic with the byte count and
    // blocking mode is written back instead.
    if(!p.isComplete()) {
      _endp.flush(new ByteArrayBuffer("bytes: " + io + "  " +
                                      (_endp.isBlocking() ? "blocking" : "non-blocking")));
    }
  }
  public static NoitProtocolConnection getCurrentConnection() { return currentConnection.get(); }
  protected static void setCurrentConnection(NoitProtocolConnection connection) { currentConnection.set(connection); }

  /**
   * Big-endian encoding of the low 32 bits; 258 becomes bytes 0, 0, 1, 2.
   */
  private static byte[] htonl(long x) {
    byte[] res = new byte[4];
    res[0] = (byte)((x >> 24) & 0xff);
    res[1] = (byte)((x >> 16) & 0xff);
    res[2] = (byte)((x >> 8) & 0xff);
    res[3] = (byte)(x & 0xff);
    return res;
  }
  /**
   * Inverse of htonl over the first four bytes, each masked so sign bits do not spread; bytes 0,
   * 0, 1, 2 give 258.
   */
  private static long ntohl(byte[] x) {
    long res = 0;
    for(int i=0;i<4;i++) { res <<= 8; res |= (0xff & x[i]); }
    return res;
  }
  /**
   * Repeats forever: read an interval of unread entries, send its count, then per entry a 20-byte
   * header and the payload, then wait for the client to echo the last log and marker before
   * committing that checkpoint.
   */
  private boolean driveJlog() throws IOException {
    int emptiness = 0;
    ByteArrayBuffer hdr = new ByteArrayBuffer(20);
    try {
      while(true) {
        jlog.Interval interval = _jlog.read_interval();
        jlog.Id cur, chkpt;
        int batchsize;
        chkpt = cur = interval.getStart();
        batchsize = interval.count();
        if(batchsize == 0) {
          // Empty intervals are retried once a second; the counter resets on data, so the twelfth
          // empty read in a row throws.
          if(emptiness++ > 10)
            throw new IOException("failed to read new data from jlog");
          try { Thread.sleep(1000); } catch(InterruptedException ie) {}
          continue;
        }
        emptiness = 0;
        _endp.flush(new ByteArrayBuffer(htonl(batchsize)));
        for(int i=0;i<batchsize;i++) {
          jlog.Message m;
          byte[] data;
          // The interval start is the first id, so only later entries advance the cursor.
          if(i != 0) cur.increment();
          // fill buffer and write
          m = _jlog.read(cur);
          data = m.getData();
          hdr.clear();
          // Header fields in order: log, marker, seconds, microseconds, payload length; a time of
          // 1234567 ms sends 1234 and 567000.
          hdr.put(htonl(cur.getLog()));
          hdr.put(htonl(cur.getMarker()));
          hdr.put(htonl(m.getTime()/1000));
          hdr.put(htonl(1000*(m.getTime() % 1000)));
          hdr.put(htonl(data.length));
          _endp.flush(hdr);
          _endp.flush(new ByteArrayBuffer(data));
          chkpt = cur;
        }
        // The client must echo exactly the last id sent; the checkpoint is stored only after it
        // matches.
        if(chkpt.getLog() != getNetLong() ||
           chkpt.getMarker() != getNetLong())
          throw new IOException("read bad checkpoint from client");
        _jlog.read_checkpoint(chkpt);
      }
    } catch(jlog.jlogNotReaderException nr) {
      nr.printStackTrace();
    } catch(jlog.jlogIOException io) {
      io.printStackTrace();
      throw new IOException(io);
    } 
    return false;
  }
  /**
   * Keeps filling until all four bytes arrive, so a value split across reads is reassembled.
   */
  private long getNetLong() throws IOException {
    ByteArrayBuffer b = new ByteArrayBuffer(4);
    while(b.length() < b.capacity()) {
      long io = _endp.fill(b);
      if(io < 0L) throw new IOException("connection closed");
    }
    return ntohl(b.array());
  }

  /**
   * Returns the common name from the first peer certificate, cached after a match; "CN=host1,O=x"
   * gives "host1" because the lazy group stops at the first comma.
   */
  public String getClient() {
    if (remote_cn != null) {
      return remote_cn;
    }
    X509Certificate[] certs = getCerts();
    if((certs == null) || (certs.length == 0)) {
      Log.warn("No client auth");
      return null;
    }
    remote_cn = certs[0].getSubjectDN().getName();
    Matcher matcher = subjectDnPattern.matcher(remote_cn);
    if (!matcher.find()) {
      return null;
    }
    remote_cn = matcher.group(1);
    return remote_cn;
  }
  
  /**
   * Registers a metric listener and sends each line as a 4-byte length and its bytes; null lines
   * are skipped and an empty line ends the stream.
   */
  protected boolean liveListener(UUID id, int period) throws IOException {
    IOException internal_e = null;
    MetricListener.MLQ mlq = MetricListener.addListener(id, 0);
    try {
      while (true) {
        String line = mlq.blockingGet();
        if (line == null) continue;
        if (line.equals("")) break;
        byte[] raw = line.getBytes();
        _endp.flush(new ByteArrayBuffer(htonl(raw.length)));
        _endp.flush(new ByteArrayBuffer(raw));
      }
    } catch (IOException e) {
      internal_e = e;
    } finally {
      // The listener is abandoned on every exit path so the queue is released.
      mlq.abandon();
    }
    Ernie.log("livestream ending for " + id + "@" + period, "info");
    // Never returns normally: either the write error or a generic abandonment exception is thrown.
    if (internal_e != null) throw internal_e;
    throw new IOException("liveListener abandoned");
  }
  public boolean handle() throws IOException {
    setCurrentConnection(this);
    // The command word is known, so this call serves it; HTTP and capabilities requests return
    // false after one response.
    if(cmd >= 0) {
      if(isHTTP()) { 
         handleHTTP(); 
        return false; 
      }
      if(cmd == NOIT_JLOG_DATA_FEED) {
        try {
          if(_jlog == null)
            _jlog = ErnieJournal.getReader(getClient());
        } catch (jlog.jlogAlreadyOpenedException ao) {
          ao.printStackTrace();
          return false;
        } catch (jlog.jlogIOException io) {
          io.printStackTrace();
          throw new IOException(io);
        }
        return driveJlog();
      }
      if(cmd == NOIT_CAPABILITIES) {
        _endp.flush(new ByteArrayBuffer(capabilities()));
        return false;
      }
      if(cmd == NOIT_JLOG_DATA_TEMP_FEED) {
        if(_jlog == null) {
          // A temporary subscriber gets a fresh name, kept so cleanup() can remove it after the
          // connection ends.
          subscriberToRemove = makeTmpSub();
          try {
            _jlog = ErnieJournal.getReader(subscriberToRemove);
          } catch (jlog.jlogAlreadyOpenedException ao) {
            ao.printStackTrace();
            return false;
          } catch (jlog.jlogIOException io) {
            io.printStackTrace();
            return false;
          }
        }
        return driveJlog();
      }
      if(cmd == NOIT_LIVESTREAM_DATA_FEED) {
        ByteArrayBuffer uuid_buffer = new ByteArrayBuffer(36);
        // Livestream request body is a 4-byte period followed by a 36-character UUID string.
        long period = getNetLong();
        _endp.fill(uuid_buffer);
        String uuid = new String(uuid_buffer.array(), "UTF-8");
        Ernie.log("livestream for " + uuid + "@" + period, "info");
        return liveListener(UUID.fromString(uuid), (int)period);
      }
      Log.warn("protocol error");
      throw new IOException("protocol error");
    }
    try {
      // First call only reads the command word; a read failure closes the endpoint before
      // rethrowing.
      cmd = getNetLong();
    } catch(IOException e) {
      _endp.close();
      throw e;
    }
    setCurrentConnection(null);
    // True tells the caller to call handle() again to serve the command just read.
    return true;
  }
  public void cleanup() {
    if (subscriberToRemove != null) ErnieJournal.remove(subscriberToRemove);
  }

}
