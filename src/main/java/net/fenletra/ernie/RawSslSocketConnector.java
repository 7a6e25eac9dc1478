/*
 * Accepts SSL sockets through Jetty's SslSocketConnector and, instead of HTTP handling, gives each
 * socket its own ProtocolConnection obtained from the one passed to the constructor. accept()
 * wraps the socket in a RawSslConnection and dispatches it. That connection's run() performs the
 * handshake under an optional handshake timeout and hands the peer certificate chain to the
 * ProtocolConnection. It then calls handle() repeatedly until it returns false or throws, and
 * finally cleans up and closes. A handshake after the first one closes the socket unless
 * _allowRenegotiate is true when it completes.
 */
package net.fenletra.ernie;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.mortbay.io.EndPoint;
import org.mortbay.io.bio.SocketEndPoint;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.log.Log;

/**
 * SSL connector that hands each accepted socket to a fresh ProtocolConnection.
 */
public class RawSslSocketConnector extends SslSocketConnector {
    /**
     * Read by each connection's handshake listener only when a second or later handshake
     * completes; false makes that listener close the socket.
     */
    private boolean _allowRenegotiate=false;
    /**
     * accept() calls freshConnection() on this once for each accepted socket and gives the result
     * to that socket's RawSslConnection.
     */
    private ProtocolConnection _protocol;

    public RawSslSocketConnector(ProtocolConnection protocol) {
        super();
        _protocol = protocol;
    }

    public void setAllowRenegotiate(boolean allow)
    {
        _allowRenegotiate=allow;
    }

    /**
     * @see org.mortbay.jetty.bio.SocketConnector#accept(int)
     */
    public void accept(int acceptorID) throws IOException, InterruptedException  {
        try {
            // Blocks until a client connects; the TLS handshake is not done here but later in
            // RawSslConnection.run(), after dispatch().
            Socket socket = _serverSocket.accept();
            configure(socket);

            SocketConnector.Connection connection =new RawSslConnection(this,socket,_protocol.freshConnection());
            connection.dispatch();
        }catch (SSLException e){
            // An SSLException while accepting or configuring stops the whole connector, not just
            // this socket; if stopping itself fails, that failure reaches the acceptor as an
            // IllegalStateException.
            Log.warn(e);
            try {
                stop();
            } catch (Exception e1) {
                Log.warn(e1);
                throw new IllegalStateException(e1.getMessage());
            }
        }

    }

    /**
     * These overrides up to newServerSocket only delegate to SslSocketConnector, so socket setup,
     * factory creation, request customization and server socket creation behave as in the
     * superclass.
     */
    protected void configure(Socket socket) throws IOException
    {
        super.configure(socket);
    }

    @Override
    protected SSLServerSocketFactory createFactory() throws Exception
    {
        return super.createFactory();
    }

    public void customize(EndPoint endpoint, Request request) throws IOException {
        super.customize(endpoint, request);
    }

    protected ServerSocket newServerSocket(String host, int port,int backlog) throws IOException {
        return super.newServerSocket(host,port,backlog);
    }

    /**
     * Per-socket runnable whose run() replaces the superclass request handling with the handshake
     * and the ProtocolConnection handle() loop.
     */
    public class RawSslConnection extends SslSocketConnector.SslConnection {

        boolean _dispatched = false;
        SocketEndPoint _endp;
        ProtocolConnection _connection;
        int _sotimeout;
        protected Socket _socket;

        public RawSslConnection(Connector conn,Socket socket, ProtocolConnection protocol) throws IOException
        {
            super(socket);
            this._endp = new SocketEndPoint(socket);
            this._connection = protocol;
            // The connector, a SocketEndPoint over the same socket and the owning server are given
            // to the ProtocolConnection before any data is read, so handle() has them from its
            // first call.
            this._connection.setConnector(conn);
            this._connection.setSocketEndPoint(_endp);
            this._connection.setServer(getServer());

            _sotimeout =socket.getSoTimeout();
            _socket = socket;
        }

        /**
         * Convert the peer certificate chain of the session into
         * java.security certificates; null if there are none.
         */
        private X509Certificate[] getCertChain(SSLSession sslSession) {
            try {
                java.security.cert.Certificate javaxCerts[] = sslSession.getPeerCertificates();

                if (javaxCerts == null || javaxCerts.length == 0)
                    return null;

                X509Certificate[] javaCerts = new X509Certificate[javaxCerts.length];
                // Each peer certificate is re-parsed from its encoded form by an X.509
                // CertificateFactory, so a chain of n certificates yields n X509Certificate
                // objects in the same order.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                for (int i = 0; i < javaxCerts.length; i++) {
                    byte bytes[] = javaxCerts[i].getEncoded();
                    ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                    javaCerts[i] = (X509Certificate)cf.generateCertificate(stream);
                }
                return javaCerts;
            } catch(Exception ex) {
                // Any failure, including getPeerCertificates() throwing when the peer was not
                // authenticated, yields null rather than a partial array.
                Log.warn("SSL handshake with no certs!");
                return null;
            }
        }

        /**
         * Shutdown the connections output.
         */
        public void shutdownOutput() throws IOException {
            // Output shutdown closes the whole connection rather than half-closing the socket.
            close();
        }

        public void run() {
            try {
                // A positive handshake timeout temporarily replaces the socket read timeout, so a
                // stalled handshake ends in a timeout IOException; zero or less leaves the current
                // timeout in force.
                int handshakeTimeout = getHandshakeTimeout();
                int oldTimeout = _socket.getSoTimeout();
                if (handshakeTimeout > 0) _socket.setSoTimeout(handshakeTimeout);

                final SSLSocket ssl = (SSLSocket)_socket;
                ssl.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                    // handshook separates the first completed handshake, which records
                    // certificates, from any later one, which is treated as renegotiation.
                    boolean handshook = false;
                    public void handshakeCompleted(HandshakeCompletedEvent event) {
                        if(handshook) {
                            if(!_allowRenegotiate) {
                                Log.warn("SSL renegotiate denied: " + ssl);
                                try {
                                    ssl.close();
                                } catch (IOException e) {
                                    Log.warn(e);
                                }
                            }
                        } else {
                            handshook = true;
                            SSLSocket ssl = (SSLSocket)_socket;
                            SSLSession sslSession = ssl.getSession();
                            // run() also sets the certificates after startHandshake() returns, so
                            // they are recorded even if this listener has not yet run by then.
                            _connection.setCerts(getCertChain(sslSession));
                        }
                    }
                });
                ssl.startHandshake();
                // The old timeout is restored only after a successful handshake; if
                // startHandshake() throws, control goes to the catch blocks, which close the
                // connection.
                if(handshakeTimeout > 0) _socket.setSoTimeout(oldTimeout);

                SSLSocket sslSocket = (SSLSocket)_socket;
                SSLSession sslSession = sslSocket.getSession();
                _connection.setCerts(getCertChain(sslSession));

                try {
                    // The loop ends when handle() returns false; an IOException also ends it,
                    // without logging. The finally block runs cleanup() before close() on every
                    // exit from the loop.
                    while (_connection.handle()) {}
                } catch (IOException e) {
                }
                finally {
                    _connection.cleanup();
                    close();
                }
            } catch (SSLException e) {
                // SSLException must be caught before IOException because it is a subclass;
                // handshake SSL failures are logged as warnings, other I/O failures only at debug,
                // and both close the connection.
                Log.warn(e);
                try { close(); } catch(IOException i) { Log.ignore(i); }
            } catch (IOException e) {
                Log.debug(e);
                try { close(); } catch(IOException i) { Log.ignore(i); }
            }
        }
    }
}
