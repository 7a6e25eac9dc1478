/*
 * Builds one extension URL and tries each configured node in turn, returning the first node's
 * parsed rows. fetch_extension encodes the path and query once and collects each node's failure.
 * fetch makes one GET with connect and read timeouts and turns an I/O error, a non-200 status or
 * bad JSON into a SnowthClientException that names the node. parse turns the JSON array into
 * SnowthNumericExData rows.
 */
package net.fenletra.snowth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks Snowth nodes for extension rows over HTTP. A fetch is
 *   GET http://host:port/extension/<extension>/<uuid>/<metric>?<params>
 * with each path part and each parameter URL-encoded (so "lua/holtwinters" is one part). A node
 * answers 200 with a JSON array of rows, each an object holding "whence" (seconds) and named
 * numbers: [{"whence":999900,"v":1.5,"p":1.2,"dev":0.3}, ...].
 */
public class SnowthClient {
  private static final int CONNECT_TIMEOUT_MS = 5000;
  private static final int READ_TIMEOUT_MS = 30000;

  private String[] nodes;

  /* Each node is "host:port". */
  public SnowthClient(String[] nodes) {
    // The array is cloned, so later edits to the caller's array do not change which nodes are
    // tried.
    this.nodes = nodes.clone();
  }

  /**
   * Tries the nodes in the order given and returns the first one's rows. When every node fails
   * (connection refused, HTTP error, or an answer that is not a list of rows) the exception names
   * each node and why it failed.
   */
  public SnowthNumericExData[] fetch_extension(String uuid, String metric, String extension,
                                               Map<String, String> params)
    throws SnowthClientException
  {
    // Checked before the path is built, so a missing extension is reported as a client exception
    // with the uuid and metric instead of failing inside URL encoding.
    if(extension == null)
      throw new SnowthClientException("No extension given for " + uuid + " : " + metric);
    String path = "/extension/" + segment(extension) + "/" + segment(uuid) + "/" + segment(metric);
    String query = queryString(params);
    StringBuilder failures = new StringBuilder();
    SnowthClientException last = null;
    for(String node : nodes) {
      try {
        // The first node that answers with parsable rows ends the loop, and later nodes are not
        // contacted; a failing node's message is appended, e.g. "snowth node a:1 unreachable: ...;
        // snowth node b:2 answered HTTP 500".
        return fetch(node, path, query);
      } catch(SnowthClientException e) {
        last = e;
        if(failures.length() > 0) failures.append("; ");
        failures.append(e.getMessage());
      }
    }
    // With a single node, its own exception is rethrown unchanged, without the "All snowth nodes
    // failed" wrapper.
    if(nodes.length == 1) throw last;
    throw new SnowthClientException("All snowth nodes failed: " + failures, last);
  }

  private SnowthNumericExData[] fetch(String node, String path, String query)
    throws SnowthClientException
  {
    // The "?" is added only when there are parameters, e.g. {"period":"300"} gives
    // ...metric?period=300.
    String url = "http://" + node + path + (query.length() > 0 ? "?" + query : "");
    HttpURLConnection conn = null;
    String body;
    try {
      conn = (HttpURLConnection)new URL(url).openConnection();
      conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
      conn.setReadTimeout(READ_TIMEOUT_MS);
      conn.setRequestMethod("GET");
      int code = conn.getResponseCode();
      if(code != HttpURLConnection.HTTP_OK) {
        // The error body, when there is one, is added to the message as detail.
        String detail = readAll(conn.getErrorStream()).trim();
        throw new SnowthClientException("snowth node " + node + " answered HTTP " + code +
                                        (detail.length() > 0 ? ": " + detail : ""));
      }
      body = readAll(conn.getInputStream());
    } catch(IOException e) {
      // The SnowthClientException thrown for a non-200 status is not an IOException, so it passes
      // this catch without being rewrapped; the finally disconnects in every case.
      throw new SnowthClientException("snowth node " + node + " unreachable: " + e, e);
    } finally {
      if(conn != null) conn.disconnect();
    }
    try {
      // Parsing runs after the connection is released, and its errors are reported as a bad answer
      // rather than as an unreachable node.
      return parse(body);
    } catch(JSONException e) {
      throw new SnowthClientException("snowth node " + node + " sent a bad answer: " + e.getMessage(), e);
    }
  }

  private static SnowthNumericExData[] parse(String body) throws JSONException {
    JSONArray rows = new JSONArray(body);
    SnowthNumericExData[] out = new SnowthNumericExData[rows.length()];
    for(int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      long whence = row.getLong("whence");
      Map<String, Double> values = new LinkedHashMap<String, Double>();
      // Every key except "whence" becomes a value. JSON nulls are skipped, so getValue returns
      // null for them. A string or other non-number fails the whole answer. A row without "whence"
      // fails in getLong.
      for(String key : row.keySet()) {
        if(key.equals("whence")) continue;
        Object o = row.get(key);
        if(o == JSONObject.NULL) continue;
        if(!(o instanceof Number))
          throw new JSONException("row " + i + " field " + key + " is not a number");
        values.put(key, ((Number)o).doubleValue());
      }
      out[i] = new SnowthNumericExData(whence, values);
    }
    return out;
  }

  private static String segment(String s) {
    // URLEncoder writes a space as "+", which a path does not read as a space, so it is replaced
    // by %20; "/" becomes %2F, so the part stays one segment.
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static String queryString(Map<String, String> params) {
    StringBuilder sb = new StringBuilder();
    for(Map.Entry<String, String> e : params.entrySet()) {
      if(sb.length() > 0) sb.append('&');
      sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8));
      sb.append('=');
      sb.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
    }
    return sb.toString();
  }

  private static String readAll(InputStream in) throws IOException {
    // A null stream counts as an empty body. The loop reads until read returns 0 or -1, and the
    // stream is closed either way.
    if(in == null) return "";
    try {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      int n;
      while((n = in.read(b)) > 0) buf.write(b, 0, n);
      return buf.toString(StandardCharsets.UTF_8);
    } finally {
      in.close();
    }
  }
}
