/*
 * Starts a local openssl s_server and runs Test.main against it, checking for a completed
 * handshake, or for the exception message on refusal and on a version mismatch.
 */
package com.cymetro.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TlsClientTest {

	/**
	 * Makes a fresh self-signed certificate, then serves one connection, and returns once the
	 * server prints ACCEPT so clients never connect early.
	 */
	static BufferedReader server(String args) throws Exception {
		Process p = new ProcessBuilder("sh", "-c", "openssl req -x509 -newkey rsa:2048 -nodes -keyout target/key.pem"
				+ " -out target/cert.pem -subj /CN=localhost && exec openssl s_server -naccept 1"
				+ " -key target/key.pem -cert target/cert.pem -accept " + args).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		while (!out.readLine().equals("ACCEPT"));
		return out;
	}

	/**
	 * Fully qualified because the simple name Test means this package's class.
	 */
	@org.junit.Test
	public void handshakeCompletes() throws Exception {
		// SECLEVEL=0 lets OpenSSL allow TLS 1.0 with AES128-SHA.
		BufferedReader server = server("44330 -tls1 -cipher AES128-SHA:@SECLEVEL=0");
		Test.main(new String[] {"localhost", "44330"});
		while (!server.readLine().equals("CIPHER is AES128-SHA"));
	}

	@org.junit.Test
	public void refusedConnectionThrowsAprText() {
		// No server is started on port 44331.
		Exception e = assertThrows(Exception.class, () -> Test.main(new String[] {"localhost", "44331"}));
		assertEquals("Connection refused", e.getMessage());
	}

	@org.junit.Test
	public void failedHandshakeThrowsOpenSslError() throws Exception {
		// This server accepts only TLS 1.2.
		server("44332 -tls1_2");
		Exception e = assertThrows(Exception.class, () -> Test.main(new String[] {"localhost", "44332"}));
		assertEquals("error:0A00042E:SSL routines::tlsv1 alert protocol version", e.getMessage());
	}
}
