/*
 * Checks the frame codec of FixedLengthProtocol and CmdLine over a loopback socket pair. It also
 * checks that CmdLine.decode rejects malformed raw frames, and how Message.decodeRawResponse
 * splits a reply line into a status and a message. Each test builds its own data and shares
 * nothing with the others.
 */
package com.rendania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.rendania.engine.CmdLine;
import com.rendania.engine.FixedLengthProtocol;
import com.rendania.exception.PushdProtocolException;

/**
 * The frame layout both ways, and the decoding of broken frames and of reply codes.
 */
public class FramingTest {

	@Test
	public void writtenFramesReadBack() throws IOException, PushdProtocolException {
		// The writer connects to the server socket and the accepted socket becomes the reader, so
		// both ends are plain loopback sockets; try-with-resources closes all three.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket writer = new Socket(server.getInetAddress(), server.getLocalPort());
				Socket reader = server.accept()) {
			FixedLengthProtocol out = new FixedLengthProtocol(writer);
			FixedLengthProtocol in = new FixedLengthProtocol(reader);
			out.writeMsg("ping", "");
			out.writeMsg("pub", "channel 消息 with spaces");
			out.WriteBinMsg("bin", "cmd", new byte[] { 'x', 'y' });
			CmdLine ping = in.readCmdLineMsg();
			assertEquals("ping", ping.getOp());
			// A frame written with an empty body reads back with a null body, not an empty string.
			assertNull(ping.getBody());
			assertEquals("channel 消息 with spaces", in.readCmdLineMsg().getBody());
			CmdLine bin = in.readCmdLineMsg();
			assertEquals("bin", bin.getOp());
			// The binary frame's command and its bytes come back as one body, joined by a single
			// space.
			assertEquals("cmd xy", bin.getBody());
		}
	}

	@Test
	public void brokenFramesAreRejected() {
		// Each input is null, too short, or has four-byte counts that don't match the bytes after
		// them, such as a count of 2 followed by one byte or a count of all 0xff bytes.
		byte[][] broken = {
				null,
				{ 0, 0 },
				{ 0, 0, 0, 0, 'a' },
				{ 0, 0, 0, 2, 'a' },
				{ 0, 0, 0, 1, 'a', 0, 0, 0 },
				{ 0, 0, 0, 1, 'a', 0, 0, 0, 2, 'b' },
				{ 0, 0, 0, 1, 'a', (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 'b' } };
		for (byte[] frame : broken) {
			try {
				CmdLine.decode(frame);
				// Reached only if decode returns instead of throwing; the message shows the
				// offending bytes.
				fail("decoded " + java.util.Arrays.toString(frame));
			} catch (PushdProtocolException e) {
			}
		}
	}

	@Test
	public void replyCodesDecode() {
		// Each row holds the raw reply, the expected status as text and the expected message. A
		// code other than 200, 400 or 508, a null or empty reply, a reply with no space and a
		// non-numeric code all come back as status 400, with the message shown.
		String[][] cases = {
				{ "200 ok", "200", "ok" },
				{ "400 no such room", "400", "no such room" },
				{ "508 invalid term", "508", "invalid term" },
				{ "302 moved", "400", "302 moved" },
				{ null, "400", "empty response data" },
				{ "", "400", "empty response data" },
				{ "nospace", "400", "response data is damaged,data is:nospace" },
				{ "abc def", "400", "response code cannot be parsed info int, data is:abc def" } };
		for (String[] c : cases) {
			Message message = Message.decodeRawResponse(c[0]);
			// The status is turned into text with "" + so it compares with the string in the row.
			assertArrayEquals(new Object[] { c[1], c[2] }, new Object[] { "" + message.getStatus(), message.getMsg() });
		}
	}
}
