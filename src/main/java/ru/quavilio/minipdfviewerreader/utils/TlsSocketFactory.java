/*
 * Wraps the socket factory of a TLSv1.2 SSLContext. Every createSocket variant delegates to it and
 * passes the result through enableTls, while the cipher suite queries go straight to the delegate.
 * Certificates are checked against the platform's default trust store.
 */
package ru.quavilio.minipdfviewerreader.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factory that enables TLSv1.2 on every socket; older platforms create sockets without it.
 */
public class TlsSocketFactory extends SSLSocketFactory
{
    private final SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException
    {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trust anchors.
        trustManagerFactory.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // No key managers are given, so no client certificate is offered, and a null SecureRandom
        // leaves the default random source.
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        delegate = context.getSocketFactory();
    }

    private Socket enableTls(Socket socket)
    {
        // Plain sockets pass through unchanged. On SSL sockets, TLSv1.2 becomes the only enabled
        // protocol, replacing whatever the delegate had enabled.
        if (socket instanceof SSLSocket)
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        // Layers TLS over an existing connected socket, and autoClose decides whether closing the
        // TLS socket also closes s.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return enableTls(delegate.createSocket(host, port));
    }

    /**
     * The overloads differ only in how the endpoint and the local binding are given.
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
