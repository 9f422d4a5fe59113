package com.rendania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import pushd.PushdServer;

/**
 * The Test program's jobs, against the pushd stand-in on the port 2222 that it is written for.
 */
public class TestProgramTest {

	@BeforeClass
	public static void startServer() throws IOException {
		// Binding fails with IOException if anything else holds port 2222.
		new PushdServer(2222, ImAssistantTest.APP_KEY).start();
		System.setProperty("pushd.host", "127.0.0.1");
	}

	@Test
	public void mainPrintsThePublishReply() {
		ImAssistant assistant = ImAssistant.init("127.0.0.1", 2222);
		// room2 is created first because the test expects the printed publish reply to be ok.
		com.rendania.Test.getAndSetTerm(assistant);
		assistant.createChatRoom("room2");
		assistant.close();
		assertEquals("ok", ImAssistantTest.printed(() -> com.rendania.Test.main(new String[0])).trim());
	}

	@Test
	public void subscribeRetriesOnceWithAFreshTerm() {
		String[] term = new String[1];
		// A stale term draws 508; subscribe must retry with a fresh term, print nothing and return
		// that term second.
		String out = ImAssistantTest.printed(() -> term[0] = com.rendania.Test.subscribe(0, "room16", "stale-term", "user16")[1]);
		assertEquals("", out);
		assertNotEquals("stale-term", term[0]);
		ImAssistant assistant = ImAssistant.init("127.0.0.1", 2222);
		assistant.setServerTerm(term[0]);
		// The returned term passes the server's check, and room16 exists.
		assertEquals(Message.Status.success, assistant.addUserToChatRoom("room16", "user17").getStatus());
		assistant.close();
	}
}
