package com.rendania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.rendania.tools.DebugTool;

/**
 * Debug logging and link info, through ImAssistant on a peer that the test plays: its accepted
 * socket shows the SDK's local port, and it sends the frames.
 */
public class DebugToolTest {

	/**
	 * The accepted socket's remote port is the SDK's local port, which getLinkInfo must report
	 * first.
	 */
	@Test
	public void linkInfoAndTheLogOfAnOversizedFrame() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ImAssistant assistant = ImAssistant.init("127.0.0.1", server.getLocalPort());
			Socket peer = server.accept();
			assertTrue(DebugTool.getLinkInfo().startsWith("local port: " + peer.getPort() + ","));
			DataOutputStream out = new DataOutputStream(peer.getOutputStream());
			// Each header is 10 MiB + 1 = 10485761 bytes, with no body after it; one is meant for
			// each getAppKey call below.
			out.writeInt(1024 * 1024 * 10 + 1);
			out.writeInt(1024 * 1024 * 10 + 1);
			// With debug mode off, the same broken frame must print nothing.
			assertEquals("", ImAssistantTest.printed(assistant::getAppKey));
			DebugTool.setDebugMode(true);
			String logged;
			try {
				logged = ImAssistantTest.printed(() -> assertEquals("protocol read null", assistant.getAppKey().getMsg()));
			} finally {
				DebugTool.setDebugMode(false);
			}
			assertTrue(logged, logged.matches("\\[\\d\\d:\\d\\d:\\d\\d\\]:协议出错： msgLen:10485760\n"));
			peer.close();
		}
	}
}
