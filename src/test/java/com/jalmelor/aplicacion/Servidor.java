package com.jalmelor.aplicacion;

import java.io.File;
import java.net.Socket;

/**
 * Starts the weather server stand-in (stubs/servidor) once per test run, in its own process, on the
 * data file named by -Dservidor.datos when one is.
 */
final class Servidor {

	/**
	 * A fixed port, shared by every test that starts the server.
	 */
	static final int PUERTO = 18089;

	private Servidor() {
	}

	/**
	 * synchronized, so two threads cannot start two processes.
	 */
	static synchronized void arrancar() throws Exception {
		// A server already listening, started by an earlier test, is reused.
		if (escucha()) {
			return;
		}
		// The child runs on the test's own JVM binary, from target/classes; its output goes to
		// target/servidor.log.
		final Process proceso = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dservidor.datos=" + System.getProperty("servidor.datos", "stubs/servidor/datos.txt"), "-cp", "target/classes",
				"servidor.ServidorTiempo", Integer.toString(PUERTO))
				.redirectErrorStream(true).redirectOutput(new File("target/servidor.log")).start();
		// Stops the child when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(proceso::destroy));
		// Waits at most 100 × 100 ms = 10 s and returns even if the server never listens.
		for (int i = 0; i < 100 && !escucha(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean escucha() {
		// Listening means a TCP connection is accepted; the socket is closed at once.
		try (Socket s = new Socket("localhost", PUERTO)) {
			return true;
		} catch (final Exception e) {
			return false;
		}
	}
}
