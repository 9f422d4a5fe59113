/*
 * Runs each ImAssistant operation against an in-memory PushdServer, started once for the class on
 * a free loopback port. Before each test a new assistant connects and authenticates with the app
 * key, then sets the term that authServer returned so later calls pass the server's term check;
 * after each test it is closed. Server state persists across tests, so each test uses its own user
 * and room ids. Delivery is checked through printed, which captures the server's offline-push
 * lines from standard output.
 */
package com.rendania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pushd.PushdServer;

/**
 * Each back-end job of ImAssistant against the pushd stand-in, started in this JVM on a free port.
 */
public class ImAssistantTest {

	/**
	 * Package-visible so TestProgramTest starts its server with the same key.
	 */
	static final String APP_KEY = "test-app-key";

	/**
	 * Shared by every test; its users and rooms are never cleared.
	 */
	private static PushdServer server;

	private ImAssistant assistant;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system pick a free port, read back through getPort.
		server = new PushdServer(0, APP_KEY).start();
	}

	@Before
	public void connectAndAuth() {
		this.assistant = ImAssistant.init("127.0.0.1", server.getPort());
		// The server answers auth_server with AUTHSERVER and a new token, and getMsg is expected
		// to give that token; later requests send it first, and the server checks it against the
		// tokens it issued.
		this.assistant.setServerTerm(this.assistant.authServer(APP_KEY).getMsg());
	}

	@After
	public void close() {
		this.assistant.close();
	}

	/**
	 * What is printed to standard output, the stand-in's offline pushes among it, while the call runs.
	 */
	static String printed(Runnable call) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes each println land in the buffer at once.
		System.setOut(new PrintStream(buffer, true));
		try {
			// The server prints an offline push inside its handling of the request, before it
			// sends the reply, so the line is already in the buffer when the call returns.
			call.run();
		} finally {
			// Restored in finally so a failing call doesn't leave standard output captured for
			// later tests.
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * A user gets an offline push line only once it has a push id, so both steps must succeed.
	 */
	private void userWithPushId(String userId, String pushId) {
		assertEquals(Message.Status.success, this.assistant.createUser(userId).getStatus());
		assertEquals(Message.Status.success, this.assistant.updateOrAddUserPushId(userId, pushId).getStatus());
	}

	private String published(String roomId) {
		// Returns one offline-push line for each member that has notify on, has a push id and has
		// no live connection.
		return printed(() -> this.assistant.publishNotificationInChatRoom(4, roomId, "news"));
	}

	@Test
	public void connectCloseReconnectAndReadTime() throws IOException {
		// Binds and releases a port so nothing listens on it, and connecting there fails.
		ServerSocket free = new ServerSocket(0);
		int unused = free.getLocalPort();
		free.close();
		// init gives null rather than throwing when the connect fails.
		assertNull(ImAssistant.init("127.0.0.1", unused));
		assertFalse(this.assistant.setReadTime(-1));
		assertTrue(this.assistant.setReadTime(2000));
		this.assistant.close();
		// After close, reConnect to the dead port fails and reConnect to the live server succeeds;
		// getappkey needs no term, so it answers on the new connection.
		assertFalse(this.assistant.reConnect("127.0.0.1", unused));
		assertTrue(this.assistant.reConnect("127.0.0.1", server.getPort()));
		assertEquals(APP_KEY, this.assistant.getAppKey().getMsg());
	}

	@Test
	public void getToken() {
		Message token = this.assistant.getToken();
		assertEquals(Message.Status.success, token.getStatus());
		// The server replies "TOKEN <uuid>"; the message must be the token alone, without the
		// prefix.
		assertFalse(token.getMsg().isEmpty() || token.getMsg().startsWith("TOKEN"));
	}

	@Test
	public void getAppKey() {
		Message appKey = this.assistant.getAppKey();
		assertEquals(Message.Status.success, appKey.getStatus());
		assertEquals(APP_KEY, appKey.getMsg());
	}

	@Test
	public void authServerAndSetServerTerm() {
		ImAssistant fresh = ImAssistant.init("127.0.0.1", server.getPort());
		// A wrong key leaves the connection unauthed, so the right key afterwards still succeeds.
		assertEquals(Message.Status.failed, fresh.authServer("wrong-key").getStatus());
		Message term = fresh.authServer(APP_KEY);
		assertEquals(Message.Status.success, term.getStatus());
		fresh.setServerTerm(term.getMsg());
		// A second auth on an authed connection gets a different server reply, yet must report
		// success with the same term.
		Message again = fresh.authServer(APP_KEY);
		assertEquals(Message.Status.success, again.getStatus());
		assertEquals(term.getMsg(), again.getMsg());
		assertEquals(Message.Status.success, fresh.createUser("auth-user").getStatus());
		fresh.close();
	}

	@Test
	public void createUser() {
		assertEquals(Message.Status.success, this.assistant.createUser("user5").getStatus());
		// A second create of the same id gets "400 user exists", a failure.
		assertEquals(Message.Status.failed, this.assistant.createUser("user5").getStatus());
	}

	@Test
	public void createChatRoomAndSubscribe() {
		userWithPushId("user6", "push6");
		assertEquals(Message.Status.success, this.assistant.createChatRoom("room6a", "user6").getStatus());
		// On the server, subs creates room6b if it is absent and adds the user, so both rooms
		// deliver to push6.
		assertEquals(Message.Status.success, this.assistant.subscribe("name", "room6b", "user6").getStatus());
		assertTrue(published("room6a").contains("offline push to push6: news"));
		assertTrue(published("room6b").contains("offline push to push6: news"));
	}

	@Test
	public void addUserToChatRoom() {
		userWithPushId("user7", "push7");
		this.assistant.createChatRoom("room7");
		assertEquals(Message.Status.success, this.assistant.addUserToChatRoom("room7", "user7").getStatus());
		assertTrue(published("room7").contains("offline push to push7: news"));
		assertEquals(Message.Status.failed, this.assistant.addUserToChatRoom("no-room7", "user7").getStatus());
	}

	@Test
	public void removeUserFromRoomAndUnSubscribe() {
		userWithPushId("user8a", "push8a");
		userWithPushId("user8b", "push8b");
		this.assistant.createChatRoom("room8", "user8a", "user8b");
		assertEquals(Message.Status.success, this.assistant.removeUserFromRoom("room8", "user8a").getStatus());
		assertEquals(Message.Status.success, this.assistant.unSubscribe("room8", "user8b").getStatus());
		// Each call removed one member, so publishing prints nothing.
		assertEquals("", published("room8"));
	}

	@Test
	public void disolveRoom() {
		this.assistant.createChatRoom("room9", "user9");
		assertEquals(Message.Status.success, this.assistant.disolveRoom("room9").getStatus());
		// Once dissolved, the room is unknown, so both later calls get "400 unknown room".
		assertEquals(Message.Status.failed, this.assistant.addUserToChatRoom("room9", "user9").getStatus());
		assertEquals(Message.Status.failed, this.assistant.disolveRoom("room9").getStatus());
	}

	@Test
	public void publishNotificationInChatRoom() {
		userWithPushId("user10", "push10");
		// A member id with no user record is skipped, so only push10 gets a line.
		this.assistant.createChatRoom("room10", "user10", "no-such-user");
		String out = printed(() -> assertEquals(Message.Status.success,
				this.assistant.publishNotificationInChatRoom(4, "room10", "two words").getStatus()));
		// The message keeps its space because the server splits pnicr bodies into at most four
		// fields, leaving the last one whole.
		assertEquals("offline push to push10: two words", out.trim());
		assertEquals(Message.Status.failed, this.assistant.publishNotificationInChatRoom(4, "no-room10", "x").getStatus());
		for (String[] nulls : new String[][] { { null, "x" }, { "room10", null } }) {
			try {
				this.assistant.publishNotificationInChatRoom(4, nulls[0], nulls[1]);
				assertTrue("no IllegalArgumentException", false);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Test
	public void pushMessageToPerson() {
		userWithPushId("user11", "push11");
		String out = printed(() -> assertEquals(Message.Status.success,
				this.assistant.pushMessageToPerson("hello you", 4, "user11", "no-such-user").getStatus()));
		assertEquals("offline push to push11: hello you", out.trim());
	}

	@Test
	public void updateOrAddUserPushId() {
		// Setting a push id for a user not yet created fails.
		assertEquals(Message.Status.failed, this.assistant.updateOrAddUserPushId("user12", "push12").getStatus());
		userWithPushId("user12", "push12");
		assertEquals(Message.Status.success, this.assistant.updateOrAddUserPushId("user12", "push12b").getStatus());
		// The push goes to the new id, so the update replaced push12.
		String out = printed(() -> this.assistant.pushMessageToPerson("hi", 4, "user12"));
		assertEquals("offline push to push12b: hi", out.trim());
	}

	@Test
	public void enableAndDisableUserOfflineNotify() {
		userWithPushId("user13", "push13");
		assertEquals(Message.Status.success, this.assistant.disableUserOfflineNotify("user13").getStatus());
		assertEquals("", printed(() -> this.assistant.pushMessageToPerson("hi", 4, "user13")));
		assertEquals(Message.Status.success, this.assistant.enableUserOfflineNotify("user13").getStatus());
		assertNotEquals("", printed(() -> this.assistant.pushMessageToPerson("hi", 4, "user13")));
		assertEquals(Message.Status.failed, this.assistant.enableUserOfflineNotify("no-user13").getStatus());
	}

	@Test
	public void termNeverIssuedIsTermError() {
		// The server accepts only terms it issued; any other first field gets 508, which must
		// surface as termError.
		this.assistant.setServerTerm("never-issued");
		Message message = this.assistant.createUser("user14");
		assertEquals(Message.Status.termError, message.getStatus());
	}
}
