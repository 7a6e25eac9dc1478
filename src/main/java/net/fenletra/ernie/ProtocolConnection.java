/*
 * Base for a per-connection protocol handler. It holds the Jetty connector, socket endpoint,
 * server and peer certificates set by the caller, leaves handle to subclasses, and offers an empty
 * cleanup hook.
 */
package net.fenletra.ernie;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.mortbay.io.bio.SocketEndPoint;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;

public abstract class ProtocolConnection {
  Connector _conn;
  SocketEndPoint _endp;
  Server _server;
  X509Certificate[] _certs;
  public void setConnector(Connector conn) {
	_conn = conn;
  }
  public void setSocketEndPoint(SocketEndPoint endp) {
	_endp = endp;
  }
  public void setServer(Server server) {
	_server = server;
  }
  public void setCerts(X509Certificate[] certs) {
	_certs = certs;
  }
  public Connector getConnector() {
	return _conn;
  }
  public SocketEndPoint getSocketEndPoint() {
	return _endp;
  }
  public Server getServer() {
	return _server;
  }
  public X509Certificate[] getCerts() {
	return _certs;
  }
  public abstract boolean handle() throws IOException;
  public void cleanup() { }
  /**
   * Makes a new instance of the runtime subclass through its no-argument constructor, with none of
   * these fields set. Returns null when reflection cannot instantiate it.
   */
  public ProtocolConnection freshConnection() {
	try {
	  return this.getClass().newInstance();
	} catch (InstantiationException boom) {
	} catch (IllegalAccessException boom) { }
	return null;
  }
}
