/*
 * Framed message operations for a client: raw and parsed reads, a text op-and-body write, and a
 * binary write of a command plus raw bytes.
 */
package com.rendania.engine;

import com.rendania.exception.PushdProtocolException;

import java.io.IOException;

public interface IProtocol {
	public byte[] readMsg() throws IOException;
	public void writeMsg(String op, String data) throws IOException;
	public void WriteBinMsg(String op, String cmd, byte[] data) throws IOException;
	public CmdLine readCmdLineMsg() throws IOException, PushdProtocolException;
}
