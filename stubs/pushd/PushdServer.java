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

	private final ServerSocket server;
	private final String appKey;
	/** Every token and term issued since the start. */
	private final Set<String> tokens = new HashSet<>();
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
				Thread thread = new Thread(() -> handle(new FixedLengthProtocol(sock)));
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
	private void handle(FixedLengthProtocol conn) {
		boolean authed = false;
		try {
			while (true) {
				CmdLine cmd = conn.readCmdLineMsg();
				String op = cmd.getOp();
				String body = cmd.getBody() == null ? "" : cmd.getBody();
				String reply;
				if ("auth_server".equals(op) && !authed && this.appKey.equals(body)) {
					authed = true;
					reply = "AUTHSERVER " + issue();
				} else if ("auth_server".equals(op)) {
					reply = authed ? "Already authed server" : "400 invalid appkey";
				} else {
					reply = answer(op, body);
				}
				conn.writeMsg(op, reply);
			}
		} catch (IOException | PushdProtocolException e) {
			// the peer has gone or broke the framing: drop the connection
		}
	}

	private synchronized String issue() {
		String token = UUID.randomUUID().toString();
		this.tokens.add(token);
		return token;
	}

	/**
	 * Carries out one request and gives the reply body.
	 */
	private synchronized String answer(String op, String body) {
		if ("getappkey".equals(op)) {
			return "APPKEY " + this.appKey;
		}
		if ("gettoken".equals(op)) {
			return "TOKEN " + issue();
		}
		// the fields after the token; the last one of pnicr and pntus keeps its spaces
		int limit = "pnicr".equals(op) ? 4 : "pntus".equals(op) ? 2 : -1;
		String[] fields = body.split(" ", limit);
		if (!this.tokens.contains(fields[0])) {
			return "508 invalid term";
		}
		String[] f = Arrays.copyOfRange(fields, 1, fields.length);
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
				deliver((String) userId, json.getString("message"));
			}
			return "200 ok";
		case "add_into_room":
		case "unsubs":
		case "disolve":
		case "pnicr":
			if (room == null) {
				return "400 unknown room";
			}
			break;
		default:
			return "400 unknown op " + op;
		}
		List<String> userIds = Arrays.asList(f).subList(1, f.length);
		if ("add_into_room".equals(op)) {
			room.addAll(userIds);
		} else if ("unsubs".equals(op)) {
			room.removeAll(userIds);
		} else if ("disolve".equals(op)) {
			this.rooms.remove(f[0]);
		} else {
			for (String member : room) {
				deliver(member, f[2]);
			}
		}
		return "200 ok";
	}

	/**
	 * Hands a message to a user: as an offline push, shown here, when the user has notify on and
	 * a push id; other users are skipped.
	 */
	private void deliver(String userId, String message) {
		User user = this.users.get(userId);
		if (user != null && user.notify && user.pushId != null) {
			System.out.println("offline push to " + user.pushId + ": " + message);
		}
	}
}
