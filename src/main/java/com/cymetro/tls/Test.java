/*
 * Opens a TCP connection to the host in args[0] on the port in args[1] through the native APR
 * binding, runs a client TLS handshake without certificate checks, and closes the socket after two
 * seconds. The pool owns the context, the address and the socket.
 */
package com.cymetro.tls;

import org.apache.tomcat.jni.Address;
import org.apache.tomcat.jni.Library;
import org.apache.tomcat.jni.Pool;
import org.apache.tomcat.jni.SSL;
import org.apache.tomcat.jni.SSLContext;
import org.apache.tomcat.jni.SSLSocket;
import org.apache.tomcat.jni.Socket;

public class Test {

	public static String sep = System.getProperty("line.separator");

	public static void main(String[] args) throws Exception {
		// Fewer than two arguments throws here.
		int port = Integer.parseInt(args[1]);
		int i;
		Library.initialize(null);
		SSL.initialize(null);

		// Create pool
		long pool = Pool.create(0);

		System.out.println("SSL version=" + SSL.versionString());

		// Create SSL Context
		int protocols = SSL.SSL_PROTOCOL_SSLV3 | SSL.SSL_PROTOCOL_TLSV1;
		long ctx = SSLContext.make(pool, protocols, SSL.SSL_MODE_CLIENT);

		// Disable certificate verification
		SSLContext.setVerify(ctx, SSL.SSL_CVERIFY_NONE, 10);

		// Create socket
		long sa = Address.info(args[0], Socket.APR_INET, port, 0, pool);
		long s = Socket.create(Socket.APR_INET, Socket.SOCK_STREAM,
				Socket.APR_PROTO_TCP, pool);

		// Attach to SSL context
		SSLSocket.attach(ctx, s);
		i = Socket.connect(s, sa);
		// A nonzero APR status becomes the exception message through strerror.
		if (i != 0) {
			throw new Exception(org.apache.tomcat.jni.Error.strerror(i));
		}

		// Do handshake
		int rv = SSLSocket.handshake(s);
		// A nonzero handshake result is reported with the last SSL error text.
		if (rv != 0) {
			throw new Exception(SSL.getLastError());
		}

		// Holds the connection open for two seconds before closing it.
		Thread.sleep(2000);
		Socket.close(s);
	}

}
