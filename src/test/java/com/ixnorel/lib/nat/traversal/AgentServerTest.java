/*
 * Runs AgentServer over TLS on free local ports and speaks its line protocol, in which a command
 * is zero or more KEY|value argument lines followed by a #COMMAND line. The tests cover
 * announcing, listing and bridging clients with and without the public list. They also cover
 * pairing bridge sockets and relaying data, the time limit for an unpaired socket, stopping from
 * another thread, and parsing of parameters, arguments and names. Servers started through main run
 * in daemon threads and are not stopped.
 */
package com.ixnorel.lib.nat.traversal;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.lib.nat.traversal.model.*;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.*;

import javax.net.ssl.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AgentServerTest {
	static final String KEY = "0123456789abcdef0123456789abcdef";
	static SSLSocketFactory sf;

	@BeforeAll
	static void trustServerStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream is = Agent.class.getClassLoader().getResourceAsStream("com/ixnorel/lib/nat/traversal/keystores/server.jks")) {
			ks.load(is, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(null, tmf.getTrustManagers(), null);
		sf = c.getSocketFactory();
	}

	/**
	 * Lets the system choose an unused port, then releases it for the server to bind.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Daemon threads do not keep the JVM alive after the tests end.
	 */
	static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Runs AgentServer.main on a free port in a daemon thread; returns the port once it listens. */
	static int startServer(String... extra) throws Exception {
		int port = freePort();
		// Parameters are NAME=value strings, with the port first and any extras after it.
		List<String> args = new ArrayList<>(List.of("LOCAL_PORT=" + port));
		args.addAll(List.of(extra));
		daemon(() -> AgentServer.main(args.toArray(new String[0])));
		return listening(port);
	}

	/** Waits until something listens on port; returns it. */
	static int listening(int port) throws Exception {
		// Retries a plain TCP connect every 50 ms for up to 15 seconds, then rethrows the last
		// connect failure.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return port;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(50);
			}
		}
	}

	static class Conn implements AutoCloseable {
		final SSLSocket s;
		final BufferedReader r;

		Conn(int port) throws IOException {
			s = (SSLSocket) sf.createSocket("127.0.0.1", port);
			// A 5 second read timeout turns a missing answer into a SocketTimeoutException instead
			// of a hung test.
			s.setSoTimeout(5000);
			r = new BufferedReader(new InputStreamReader(s.getInputStream()));
		}

		Conn send(String... lines) throws IOException {
			// All lines go out in one write, each ended by a newline, so the arguments and their
			// command arrive together.
			s.getOutputStream().write((String.join("\n", lines) + "\n").getBytes());
			return this;
		}

		/** Lines up to and including the command line cmd. */
		List<String> until(String cmd) throws IOException {
			List<String> l = new ArrayList<>();
			String line;
			do {
				line = r.readLine();
				// readLine gives null once the server closes the connection, which fails the test
				// here and reports the lines seen so far.
				assertNotNull(line, "closed before " + cmd + " after " + l);
				l.add(line);
			} while (!line.equals(cmd));
			return l;
		}

		/** Sends the lines then KEEP_ALIVE, and checks that KEEP_ALIVE's answer is the next line. */
		void noAnswer(String... lines) throws IOException {
			// The server echoes #KEEP_ALIVE. If the echo is the very next line read, the lines
			// sent before it produced no output.
			send(lines).send("#KEEP_ALIVE");
			assertEquals("#KEEP_ALIVE", r.readLine());
		}

		public void close() throws IOException {
			s.close();
		}
	}

	static String uuid(List<String> lines) {
		// Takes the first UUID| line and drops its 5-character prefix. Throws
		// NoSuchElementException if there is no such line.
		return lines.stream().filter(l -> l.startsWith("UUID|")).findFirst().orElseThrow().substring(5);
	}

	@Test
	void publicListBridgeRelayTimeoutAndClose() throws Exception {
		int port = startServer("PUBLIC_LIST_ENABLED=true");
		try (Conn a = new Conn(port); Conn b = new Conn(port)) {
			a.send("#KEEP_ALIVE");
			// A bare keep-alive is echoed back unchanged.
			assertEquals("#KEEP_ALIVE", a.r.readLine());
			a.send("NAME|a", "UUID|ua", "#ANNOUNCE");
			b.noAnswer("NAME|b", "UUID|ub", "#ANNOUNCE");
			// The list is framed by #LIST_START and #LIST_FINISHED, with each entry's argument
			// lines closed by #LIST_ITEM, and the asking client is left out.
			List<String> list = a.send("#LIST").until("#LIST_FINISHED");
			assertEquals("#LIST_START", list.get(0));
			assertTrue(list.containsAll(List.of("NAME|b", "UUID|ub", "#LIST_ITEM")), list.toString());
			assertFalse(list.contains("NAME|a"), list.toString());

			// A bridge request for b's UUID is announced to both sides with one shared bridge
			// UUID. The requester gets ROLE|MASTER and the target ROLE|SLAVE.
			List<String> startA = a.send("UUID|ub", "#TCP_BRIDGE").until("#TCP_BRIDGE_START");
			List<String> startB = b.until("#TCP_BRIDGE_START");
			assertTrue(startA.contains("ROLE|MASTER") && startB.contains("ROLE|SLAVE"), startA + " " + startB);
			String bridge = uuid(startA);
			assertEquals(bridge, uuid(startB));
			try (Conn c = new Conn(port); Conn d = new Conn(port)) {
				// Two new connections join the bridge by its UUID and role. The text after the
				// command line is already payload and must reach the slave once the pair is
				// complete.
				c.send("UUID|" + bridge, "ROLE|MASTER", "#TCP_BRIDGE_SOCKET", "sent with the line");
				d.send("UUID|" + bridge, "ROLE|SLAVE", "#TCP_BRIDGE_SOCKET");
				assertTrue(a.until("#TCP_BRIDGE_ESTABLISHED").contains("ROLE|MASTER"));
				assertTrue(b.until("#TCP_BRIDGE_ESTABLISHED").contains("ROLE|SLAVE"));
				assertEquals("sent with the line", d.r.readLine());
				c.send("ping from master");
				assertEquals("ping from master", d.r.readLine());
				d.send("pong from slave");
				assertEquals("pong from slave", c.r.readLine());
				// Closing one end of the relay must end the other, so d reads end of stream.
				c.close();
				assertNull(d.r.readLine()); // the relay ends both sides
			}

			// In a second bridge only the master socket joins. Its connection must stay open at
			// least 2900 ms before the server drops it.
			bridge = uuid(a.send("UUID|ub", "#TCP_BRIDGE").until("#TCP_BRIDGE_START"));
			b.until("#TCP_BRIDGE_START");
			try (Conn c = new Conn(port)) {
				long t0 = System.currentTimeMillis();
				c.send("UUID|" + bridge, "ROLE|MASTER", "#TCP_BRIDGE_SOCKET");
				assertNull(c.r.readLine()); // the slave never comes
				long waited = System.currentTimeMillis() - t0;
				assertTrue(waited >= 2900, "dropped after " + waited + " ms");
			}

			// #CLOSE ends the session, and the server closes a's connection.
			a.send("#CLOSE");
			assertNull(a.r.readLine());
		}
	}

	@Test
	void knownKeysGateListAndBridge() throws Exception {
		// Without the public list, listing and bridging only reach clients whose client key the
		// asker has added as known.
		int port = startServer();
		try (Conn a = new Conn(port); Conn b = new Conn(port); Conn c = new Conn(port)) {
			// b announces with a 32-character client key, and c with none.
			b.noAnswer("NAME|b", "UUID|ub", "CLIENT_KEY|" + KEY, "#ANNOUNCE");
			c.noAnswer("NAME|c", "UUID|uc", "#ANNOUNCE");
			a.noAnswer("#LIST"); // no known keys: no list at all
			a.noAnswer("UUID|ub", "#TCP_BRIDGE");
			a.noAnswer("CLIENT_KEY|" + KEY.substring(1), "#LIST_ADD_KNOWN_KEY", "#LIST"); // 31 chars: ignored
			a.noAnswer("#LIST_ADD_KNOWN_KEY"); // no key given

			a.send("CLIENT_KEY|" + KEY, "#LIST_ADD_KNOWN_KEY", "#LIST");
			List<String> list = a.until("#LIST_FINISHED");
			// Exactly one entry comes back, b, whose key was added; c has no key.
			assertEquals(List.of("#LIST_ITEM"), list.stream().filter(l -> l.equals("#LIST_ITEM")).toList());
			assertTrue(list.contains("NAME|b"), list.toString());
			a.noAnswer("UUID|uc", "#TCP_BRIDGE"); // target without a key
			a.noAnswer("#TCP_BRIDGE"); // no UUID
			// With b's key known, the bridge to b starts normally.
			assertTrue(a.send("UUID|ub", "#TCP_BRIDGE").until("#TCP_BRIDGE_START").contains("ROLE|MASTER"));
			assertTrue(b.until("#TCP_BRIDGE_START").contains("ROLE|SLAVE"));

			// Clearing the known keys silences both the list and the bridge request again.
			a.noAnswer("#LIST_CLEAR_KNOWN_KEY", "#LIST");
			a.noAnswer("UUID|ub", "#TCP_BRIDGE");
		}
	}

	@Test
	void stopFromAnotherThreadEndsStart() throws Exception {
		int port = freePort();
		// Built with the constructor rather than through main, so the same object can be stopped.
		AgentServer server = new AgentServer(List.of("LOCAL_PORT=" + port));
		Thread start = daemon(server::start);
		listening(port);
		Thread stop = daemon(server::stop);
		// Each thread gets up to 5 seconds. stop must return, and it must also make start return.
		stop.join(5000);
		start.join(5000);
		assertFalse(stop.isAlive(), "stop blocked");
		assertFalse(start.isAlive(), "start still running");
		// After the stop nothing listens, so a plain connect is refused.
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
	}

	@Test
	void parsesParametersArgumentsAndCommands() {
		// Spaces around = are trimmed, while an unknown name and a string without = are ignored.
		// Parameters that are not given, such as the keystore path, keep their defaults.
		AgentServer server = new AgentServer(List.of("LOCAL_PORT=1234", "PUBLIC_LIST_ENABLED = true", "BOGUS=1", "noequals"));
		assertEquals("1234", server.mParams.get(AgentParameters.LOCAL_PORT));
		assertEquals("true", server.mParams.get(AgentParameters.PUBLIC_LIST_ENABLED));
		assertEquals("com/ixnorel/lib/nat/traversal/keystores/server.jks", server.mParams.get(AgentParameters.KEYSTORE_PATH));
		// A wrong keystore password makes construction fail with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> new AgentServer(List.of("KEYSTORE_PASSWORD=wrong")));

		Map<ArgId, String> args = new LinkedHashMap<>();
		args.put(ArgId.UUID, "u1");
		args.put(ArgId.ROLE, "");
		// checkArgs passes when every requested id is present, even with an empty value as ROLE
		// has here, and fails when one is missing.
		assertTrue(server.checkArgs(args, ArgId.UUID, ArgId.ROLE));
		assertFalse(server.checkArgs(args, ArgId.UUID, ArgId.CLIENT_KEY));

		assertEquals("#CLOSE\n", CmdFactory.build(CmdId.CLOSE));
		// build writes each argument as ID|value in map order, which a LinkedHashMap fixes here,
		// then the #-prefixed command, each line ended by a newline.
		assertEquals("UUID|u1\nROLE|\n#TCP_BRIDGE\n", CmdFactory.build(CmdId.TCP_BRIDGE, args));
		assertEquals(CmdId.TCP_BRIDGE_SOCKET, CmdId.lookup("#TCP_BRIDGE_SOCKET"));
		// Command lookup needs the leading #, and unknown names map to UNDEFINED.
		assertEquals(CmdId.UNDEFINED, CmdId.lookup("LIST"));
		assertEquals(CmdId.UNDEFINED, CmdId.lookup("#NOPE"));
		assertEquals(ArgId.CLIENT_KEY, ArgId.lookup("CLIENT_KEY"));
		assertEquals(ArgId.UNDEFINED, ArgId.lookup("UNDEFINED"));
		assertEquals(Role.SLAVE, Role.lookup(Role.SLAVE.getName()));
		assertEquals(Role.UNDEFINED, Role.lookup("BOSS"));
	}

	@Test
	void clientTimerAndUuidMatch() {
		ClientModel client = new ClientModel(Map.of(ArgId.UUID, "u1"));
		// A new client's timer has not elapsed. After setMin(0) it has, and after setMin(5) it has
		// not again.
		assertFalse(client.getTimer().isElapsed());
		client.getTimer().setMin(0);
		assertTrue(client.getTimer().isElapsed());
		client.getTimer().setMin(5);
		assertFalse(client.getTimer().isElapsed());
		assertTrue(client.isUuidMatch("u1"));
		assertFalse(client.isUuidMatch("u2"));
		// A client with no UUID argument matches no UUID, not even null.
		assertFalse(new ClientModel(Map.of()).isUuidMatch(null));
	}
}
