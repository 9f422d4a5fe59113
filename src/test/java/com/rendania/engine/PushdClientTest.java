/*
 * Drives PushdClient as a client session against a PushdServer on a free port. A class-wide
 * ImAssistant, authenticated as the server, issues tokens and pushes messages. The client helper
 * connects, auths with a fresh token and registers a user id, reading each 200 ok reply in turn.
 * Frames on one connection arrive in the order the server sends them, so each read takes the next
 * frame, whether a reply or a push; tests read every frame to stay in step.
 */
package com.rendania.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.rendania.ImAssistant;
import com.rendania.Message;

import pushd.PushdServer;

/**
 * PushdClient's own client session against the pushd stand-in, with the back end's ImAssistant
 * beside it.
 */
public class PushdClientTest {

	private static PushdServer server;

	private static ImAssistant assistant;

	@BeforeClass
	public static void startServer() throws IOException {
		// The server and assistant are shared by every test, so each test uses its own user ids.
		server = new PushdServer(0, "client-test-key").start();
		assistant = ImAssistant.init("127.0.0.1", server.getPort());
		assistant.setServerTerm(assistant.authServer("client-test-key").getMsg());
	}

	/**
	 * A client connected with a token from the back end, authed and set to the user.
	 */
	private static PushdClient client(String uuid) throws Exception {
		PushdClient client = new PushdClient("127.0.0.1", server.getPort());
		client.connect();
		// Set on the field directly; later commands send it as their first field, and the server
		// checks it against the tokens it issued.
		client.token = assistant.getToken().getMsg();
		client.auth(client.token);
		assertEquals("200 ok", client.read().getBody());
		// setuuid makes this the user's live connection, so pushes reach it instead of going
		// offline.
		client.setUuid(uuid);
		assertEquals("200 ok", client.read().getBody());
		return client;
	}

	@Test
	public void clientSessionGetsMessagesPushedToItsUser() throws Exception {
		PushdClient client = client("person1");
		assertEquals(Message.Status.success, assistant.pushMessageToPerson("hello there", 4, "person1").getStatus());
		CmdLine pushed = client.read();
		// A live user gets a frame with the request's op; its body, less the term, is the JSON
		// holding the message.
		assertEquals("pntus", pushed.getOp());
		assertEquals("hello there", JSONObject.parseObject(pushed.getBody()).getString("message"));
		// auth_client only checks the token against issued client tokens, so an unknown one gets
		// 400 even on an authed connection.
		client.auth("not-a-token");
		assertEquals("400 invalid token", client.read().getBody());
	}

	@Test
	public void channelsReachTheirSubscribersOnly() throws Exception {
		PushdClient subscriber = client("subscriber");
		PushdClient publisher = client("publisher");
		subscriber.subscribe("news");
		assertEquals("200 ok", subscriber.read().getBody());
		publisher.publish("news", "big news");
		assertEquals("200 ok", publisher.read().getBody());
		CmdLine got = subscriber.read();
		assertEquals("pub", got.getOp());
		// The token is stripped, leaving channel and message.
		assertEquals("news big news", got.getBody());
		subscriber.unSubscribe("news");
		assertEquals("200 ok", subscriber.read().getBody());
		publisher.publish("news", "old news");
		assertEquals("200 ok", publisher.read().getBody());
		// No frame for the old news was queued, so the pong is the subscriber's next frame.
		subscriber.ping();
		assertEquals("pong", subscriber.read().getOp());
	}

	@Test
	public void clientRooms() throws Exception {
		PushdClient alice = client("alice");
		PushdClient bob = client("bob");
		alice.createRoom("alice", "carol");
		// The reply is "200 <room id>" with a generated id; the members named are alice and carol,
		// not bob.
		String[] created = alice.read().getBody().split(" ");
		assertEquals("200", created[0]);
		String roomId = created[1];
		bob.joinRoom(roomId);
		assertEquals("200 ok", bob.read().getBody());
		alice.sendMsg(roomId, "hi all");
		assertEquals(roomId + " hi all", bob.read().getBody());
		// alice is a member, and the server delivers to members before replying, so her own
		// message comes before her reply.
		assertEquals(roomId + " hi all", alice.read().getBody());
		assertEquals("200 ok", alice.read().getBody());
		bob.leaveRoom(roomId);
		assertEquals("200 ok", bob.read().getBody());
		alice.sendMsg(roomId, "bye");
		// alice's own copy of bye, read and discarded.
		alice.read();
		assertEquals("200 ok", alice.read().getBody());
		bob.ping();
		// bob has left, so the pong is his next frame, not bye.
		assertEquals("pong", bob.read().getOp());
		bob.joinRoom("no-such-room");
		assertTrue(bob.read().getBody().startsWith("400 "));
	}

	@Test
	public void createRoomSendsOneSpaceBetweenFields() throws Exception {
		// A bare socket with no server loop captures the raw frame that createRoom sends.
		try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			PushdClient client = new PushdClient("127.0.0.1", raw.getLocalPort());
			client.connect();
			client.token = "token";
			client.createRoom("alice", "carol");
			// The body is the token, then the members, each separated by one space.
			assertEquals("token alice carol", new FixedLengthProtocol(raw.accept()).readCmdLineMsg().getBody());
		}
	}

	@Test
	public void pingAndIsConnected() throws Exception {
		PushdClient client = new PushdClient("127.0.0.1", server.getPort());
		client.connect();
		assertTrue(client.isConnected());
		client.ping();
		CmdLine pong = client.read();
		assertEquals("pong", pong.getOp());
		assertNull(pong.getBody());
		// isConnected must turn false once closeAnyWay has run.
		client.closeAnyWay();
		assertFalse(client.isConnected());
	}
}
