/*
 * Manual driver against a server on port 2222. Each routine connects, gets a term by fetching the
 * app key and passing it to authServer, then issues commands. one() bulk-creates users and rooms
 * and adds members, printing cumulative elapsed milliseconds. check() dissolves one room and
 * publishes one notification. subscribe() creates a room or adds users, retrying once on a term
 * error.
 */
package com.rendania;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class Test {

	public static final String host1 = "127.0.0.1";
	public static final int test_thread_numbers = 10;

	public static final int users_number = 100000;

	public static final int chat_room_number = 1000 * 6;

	public final static int friends_owner_number = 30;

	public final static int chat_room_owned_number = 15;

	public static void main(String[] args) {

		check();
	}

	/**
	 * Passes the app key text into authServer and stores the returned text as the term, whatever
	 * status either call reports.
	 */
	public static String getAndSetTerm(ImAssistant assistent) {

		Message message = assistent.getAppKey();
		String appKey = message.getMsg();

		message = assistent.authServer(appKey);
		assistent.setServerTerm(message.getMsg());

		return message.getMsg();
	}

	public static void one() {
		ImAssistant assistent = ImAssistant.init(host1, 2222);
		if (assistent == null) {
			System.out.println("初始化失败");
			return;
		}

		getAndSetTerm(assistent);
		long startTime = System.currentTimeMillis();
		// Creates users userId0 through userId99999, one request each.
		for (int i = 0; i < users_number; i++) {
			String userId = "userId" + i;

			assistent.createUser(userId);

		}

		System.out.println(System.currentTimeMillis() - startTime);
		for (int i = 0; i < chat_room_number; i++) {

			String roomName = "room" + i;
			String masterId = "userId" + i;

			// The room name is passed as the room identifier, and user i is its first member.
			assistent.createChatRoom(roomName, masterId);

		}

		System.out.println(System.currentTimeMillis() - startTime);
		for (int i = 0; i < users_number; i++) {

			String userId = "userId" + i;
			for (int j = 0; j < chat_room_owned_number; j++) {
				// User i joins rooms (i + j) mod 6000 for j from 0 to 14, for example userId5999
				// joins room5999 and then room0 to room13.
				int num = i + j;
				num = num % chat_room_number;
				String roomName = "room" + num;

				assistent.addUserToChatRoom(roomName, userId);
			}
		}
		System.out.println(System.currentTimeMillis() - startTime);
		assistent.close();

	}

	/**
	 * Unlike getAndSetTerm, this does not store the token; callers must call setServerTerm
	 * themselves.
	 */
	public static String getTerm(ImAssistant assistent) {
		Message message = assistent.getAppKey();
		Message message2 = assistent.authServer(message.getMsg());

		return message2.getMsg();

	}

	public static void check() {

		ImAssistant assistent = ImAssistant.init(Test.host1, 2222);

		if (assistent == null) {
			System.out.println("初始化失败");
			return;
		}
		getAndSetTerm(assistent);

		Message message = assistent.disolveRoom("tes1");

		JSONObject object = new JSONObject();
		try {
			object.put("aa", 3131);
			object.put("ee", "fafa");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Sends the line "4 room2 aaaaaaaaaaa" to the server.
		message = assistent.publishNotificationInChatRoom(4, "room2", "aaaaaaaaaaa");
		System.out.println(message.getMsg());
		assistent.close();

	}

	/**
	 * Connects to the host in the system property pushd.host, 203.0.113.10 when it is not set.
	 */
	public static String[] subscribe(int type, String chatroomId, String inTerm, String... ids) {
		ImAssistant assistent = ImAssistant.init(System.getProperty("pushd.host", "203.0.113.10"), 2222);

		// The first element of the returned array is always this empty string.
		String res = "";
		if (assistent == null) {
			System.out.println("33333333333333");
			return new String[] { res, "" };
		}
		String term = inTerm;
		// A null or empty term triggers a fresh authentication on this connection.
		if (inTerm == null || inTerm.equals("")) {
			term = getTerm(assistent);
		}

		// getTerm passes back the text "timeout" when a reply read timed out.
		if ("timeout".equals(term)) {
			System.out.println("22222222222222");
			return new String[] { res, "" };
		}

		assistent.setServerTerm(term);

		Message message = null;

		if (type == 0) {
			message = assistent.createChatRoom(chatroomId, ids);
		} else {
			message = assistent.addUserToChatRoom(chatroomId, ids);
		}

		try {
			// On a term error, fetches a new term and retries the same command once. A second
			// failure is only printed.
			if (message.getStatus() == Message.Status.termError) {
				term = getTerm(assistent);
				assistent.setServerTerm(term);
				if (type == 0) {
					message = assistent.createChatRoom(chatroomId, ids);
				} else {
					message = assistent.addUserToChatRoom(chatroomId, ids);
				}

				if (Message.Status.success != message.getStatus()) {
					System.out.println(message.getMsg() + message.getStatus());
				}

			} else if (Message.Status.success != message.getStatus()) {
				System.out.println(message.getMsg() + message.getStatus());
			}
		} finally {

			// Closes the connection whether or not the request and retry code throws.
			assistent.close();

		}

		// Returns the term in use so that a caller can pass it back as inTerm on the next call.
		return new String[] { res, term };
	}
}
