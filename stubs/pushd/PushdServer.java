package pushd;

import com.alibaba.fastjson.JSONObject;
import com.rendania.engine.CmdLine;
import com.rendania.engine.FixedLengthProtocol;
import com.rendania.exception.PushdProtocolException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the pushd server, which can't be had here: it answers the SDK's commands on
 * 127.0.0.1, one thread per connection, with all state in memory until it stops. Frames are read
 * and written with the SDK's own FixedLengthProtocol; every reply's op is the request's op. An
 * offline push, which the real server hands to the phones' push service, is printed instead.
 */
public class PushdServer {

	/**
	 * A user made by user_create.
	 */
	private static class User {
		private String pushId;
		private boolean notify = true;
	}

	/**
	 * One connection: its frames, whether it authed as the server, and the user it says it is.
	 */
	private static class Connection {
		private final FixedLengthProtocol protocol;
		private boolean authed;
		private String uuid;

		private Connection(Socket sock) {
			this.protocol = new FixedLengthProtocol(sock);
		}

		private synchronized void send(String op, String body) throws IOException {
			this.protocol.writeMsg(op, body);
		}
	}

	private final ServerSocket server;
	private final String appKey;
	/** Every token and term issued since the start. */
	private final Set<String> tokens = new HashSet<>();
	/** The tokens issued by gettoken, for auth_client. */
	private final Set<String> clientTokens = new HashSet<>();
	/** The connection of each user that sent setuuid. */
	private final Map<String, Connection> live = new HashMap<>();
	private final Map<String, Set<Connection>> channels = new HashMap<>();
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, Set<String>> rooms = new HashMap<>();

	/**
	 * Listens on 127.0.0.1; port 0 takes a free one.
	 */
	public PushdServer(int port, String appKey) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.appKey = appKey;
	}

	/**
	 * Arguments: port (default 2222), app key (default a new random one).
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2222;
		String appKey = args.length > 1 ? args[1] : UUID.randomUUID().toString();
		System.out.println("pushd stand-in on 127.0.0.1:" + port + ", app key " + appKey);
		new PushdServer(port, appKey).serve();
	}

	public int getPort() {
		return this.server.getLocalPort();
	}

	/**
	 * Serves on a daemon thread, for a run inside another program's JVM.
	 */
	public PushdServer start() {
		Thread thread = new Thread(this::serve);
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/**
	 * Accepts connections until the server socket fails, one thread each.
	 */
	public void serve() {
		try {
			while (true) {
				Socket sock = this.server.accept();
				Thread thread = new Thread(() -> handle(new Connection(sock)));
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Answers one connection's requests until it closes or sends a broken frame.
	 */
	private void handle(Connection conn) {
		try {
			while (true) {
				CmdLine cmd = conn.protocol.readCmdLineMsg();
				if ("ping".equals(cmd.getOp())) {
					conn.send("pong", null);
				} else {
					conn.send(cmd.getOp(), answer(conn, cmd.getOp(), cmd.getBody() == null ? "" : cmd.getBody()));
				}
			}
		} catch (IOException | PushdProtocolException e) {
			// the peer has gone or broke the framing: drop the connection
		}
		drop(conn);
	}

	private synchronized void drop(Connection conn) {
		this.live.remove(conn.uuid, conn);
		for (Set<Connection> subscribers : this.channels.values()) {
			subscribers.remove(conn);
		}
	}

	private String issue() {
		String token = UUID.randomUUID().toString();
		this.tokens.add(token);
		return token;
	}

	/**
	 * Carries out one request and gives the reply body.
	 */
	private synchronized String answer(Connection conn, String op, String body) {
		switch (op) {
		case "getappkey":
			return "APPKEY " + this.appKey;
		case "auth_server":
			if (conn.authed) {
				return "Already authed server";
			}
			conn.authed = this.appKey.equals(body);
			return conn.authed ? "AUTHSERVER " + issue() : "400 invalid appkey";
		case "gettoken":
			String token = issue();
			this.clientTokens.add(token);
			return "TOKEN " + token;
		case "auth_client":
			return this.clientTokens.contains(body) ? "200 ok" : "400 invalid token";
		default:
		}
		// the fields after the token; the last one of a message keeps its spaces
		int limit = "pnicr".equals(op) ? 4 : "pntus".equals(op) ? 2 : "pub".equals(op) || "sendmsg".equals(op) ? 3 : -1;
		String[] fields = body.split(" ", limit);
		if (!this.tokens.contains(fields[0])) {
			return "508 invalid term";
		}
		String[] f = Arrays.copyOfRange(fields, 1, fields.length);
		// the body less the token, as a live connection gets it
		String rest = String.join(" ", f);
		User user = this.users.get(f[0]);
		Set<String> room = this.rooms.get("pnicr".equals(op) ? f[1] : f[0]);
		switch (op) {
		case "user_create":
			return this.users.putIfAbsent(f[0], new User()) == null ? "200 ok" : "400 user exists";
		case "subs":
			this.rooms.computeIfAbsent(f[1], id -> new HashSet<>()).addAll(Arrays.asList(f).subList(2, f.length));
			return "200 ok";
		case "up_ad_pushId":
		case "set_notify":
			if (user == null) {
				return "400 unknown user";
			}
			if ("set_notify".equals(op)) {
				user.notify = "1".equals(f[1]);
			} else {
				user.pushId = f[1];
			}
			return "200 ok";
		case "pntus":
			JSONObject json = JSONObject.parseObject(f[0]);
			for (Object userId : json.getJSONArray("userIds")) {
				deliver((String) userId, op, rest, json.getString("message"));
			}
			return "200 ok";
		case "setuuid":
			this.live.remove(conn.uuid, conn);
			conn.uuid = f[0];
			this.live.put(conn.uuid, conn);
			return "200 ok";
		case "sub":
			this.channels.computeIfAbsent(f[0], name -> new HashSet<>()).add(conn);
			return "200 ok";
		case "unsub":
			this.channels.getOrDefault(f[0], Collections.emptySet()).remove(conn);
			return "200 ok";
		case "pub":
			for (Connection subscriber : this.channels.getOrDefault(f[0], Collections.emptySet())) {
				send(subscriber, op, rest);
			}
			return "200 ok";
		case "create_room":
			String roomId = UUID.randomUUID().toString();
			this.rooms.put(roomId, new HashSet<>(Arrays.asList(f)));
			return "200 " + roomId;
		case "add_into_room":
		case "unsubs":
		case "disolve":
		case "join_room":
		case "leave_room":
		case "sendmsg":
		case "pnicr":
			if (room == null) {
				return "400 unknown room";
			}
			break;
		default:
			return "400 unknown op " + op;
		}
		List<String> userIds = Arrays.asList(f).subList(1, f.length);
		switch (op) {
		case "add_into_room":
			room.addAll(userIds);
			break;
		case "unsubs":
			room.removeAll(userIds);
			break;
		case "disolve":
			this.rooms.remove(f[0]);
			break;
		case "join_room":
			room.add(conn.uuid);
			break;
		case "leave_room":
			room.remove(conn.uuid);
			break;
		default:
			// pnicr and sendmsg, whose message is the last field
			for (String member : room) {
				deliver(member, op, rest, f[f.length - 1]);
			}
		}
		return "200 ok";
	}

	/**
	 * Hands a message to a user: a live connection of that user gets the request's op and body
	 * less the token; else, as an offline push shown here, a user with notify on and a push id
	 * gets the message; other users are skipped.
	 */
	private void deliver(String userId, String op, String body, String message) {
		if (this.live.containsKey(userId) && send(this.live.get(userId), op, body)) {
			return;
		}
		User user = this.users.get(userId);
		if (user != null && user.notify && user.pushId != null) {
			System.out.println("offline push to " + user.pushId + ": " + message);
		}
	}

	/**
	 * Sends a frame to another connection; false when that connection is broken.
	 */
	private boolean send(Connection conn, String op, String body) {
		try {
			conn.send(op, body);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
