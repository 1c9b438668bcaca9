/*
 * Wraps a single SSLSocketFactory chosen when the object is built and hands every createSocket
 * call to it, for use as a commons-httpclient https Protocol. The key-store constructor loads the
 * store, builds trust managers from it and makes a TLS context with no key managers, so no client
 * certificate is offered.
 */
package com.calvonex.portal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

//----------------------------------------------------------------------
// SSL sockets for a portal host other than the default one. Given a
// key store, the certificates in it are trusted; otherwise the JVM's
// default SSL sockets are used.
//----------------------------------------------------------------------
public class TestPortalSocketFactory implements SecureProtocolSocketFactory
{
  /**
   * Fixed at construction; every createSocket overload delegates to it.
   */
  private final SSLSocketFactory factory;

  public
  TestPortalSocketFactory ()
  {
    factory = (SSLSocketFactory) SSLSocketFactory.getDefault ();
  }

  public
  TestPortalSocketFactory (String keyStore, String password)
    throws IOException, GeneralSecurityException
  {
    KeyStore store = KeyStore.getInstance (KeyStore.getDefaultType ());
    InputStream in = new FileInputStream (keyStore);
    try
      {
        // A null password loads the store without an integrity check; the stream is closed in
        // finally even when load throws.
        store.load (in, password == null ? null : password.toCharArray ());
      }
    finally
      {
        in.close ();
      }
    TrustManagerFactory tmf =
      TrustManagerFactory.getInstance (TrustManagerFactory.getDefaultAlgorithm ());
    tmf.init (store);
    SSLContext context = SSLContext.getInstance ("TLS");
    // Null key managers mean the client presents no certificate; a null SecureRandom selects the
    // default source.
    context.init (null, tmf.getTrustManagers (), null);
    factory = context.getSocketFactory ();
  }

  public Socket
  createSocket (String host, int port) throws IOException, UnknownHostException
  {
    return factory.createSocket (host, port);
  }

  public Socket
  createSocket (String host, int port, InetAddress localAddress, int localPort)
    throws IOException, UnknownHostException
  {
    return factory.createSocket (host, port, localAddress, localPort);
  }

  public Socket
  createSocket (String host, int port, InetAddress localAddress, int localPort,
                HttpConnectionParams params)
    throws IOException, UnknownHostException, ConnectTimeoutException
  {
    // A null params or a zero timeout falls back to the plain blocking connect. Otherwise an
    // unconnected socket is bound and connected with the timeout; a timeout of 5000, for example,
    // waits up to five seconds.
    int timeout = params == null ? 0 : params.getConnectionTimeout ();
    if (timeout == 0)
      return createSocket (host, port, localAddress, localPort);
    Socket socket = factory.createSocket ();
    socket.bind (new InetSocketAddress (localAddress, localPort));
    try
      {
        socket.connect (new InetSocketAddress (host, port), timeout);
      }
    catch (java.net.SocketTimeoutException e)
      {
        // The socket is closed before httpclient's ConnectTimeoutException is thrown, so a
        // timed-out socket is never left open.
        socket.close ();
        throw new ConnectTimeoutException ("Connect to " + host + ":" + port
                                           + " timed out");
      }
    return socket;
  }

  public Socket
  createSocket (Socket socket, String host, int port, boolean autoClose)
    throws IOException, UnknownHostException
  {
    // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
    // socket also closes the one beneath it.
    return factory.createSocket (socket, host, port, autoClose);
  }
}
