/*
 * Parses one received frame payload into an op name and an optional body, both decoded as UTF-8.
 * The layout is a 4-byte big-endian op length and the op bytes, optionally followed by a 4-byte
 * big-endian body length and the body bytes. Any length that does not add up exactly raises
 * PushdProtocolException.
 */
package com.rendania.engine;

import com.rendania.exception.PushdProtocolException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class CmdLine {
	private String op;
	private String body;
	public String getOp() {
		return op;
	}
	public String getBody() {
		return body;
	}
	/**
	 * A null msg is what readMsg returns for a rejected frame length, so it surfaces here as a
	 * protocol error. A msg shorter than four bytes also fails the head-length check.
	 */
	public static CmdLine decode(byte[] msg) throws PushdProtocolException{
		if(msg == null){
			throw new PushdProtocolException("protocol read null");
		}
		byte[] headlenbytes = Arrays.copyOfRange(msg, 0, 4);
		int headlen = ByteBuffer.wrap(headlenbytes).order(ByteOrder.BIG_ENDIAN).getInt();
		if(headlen <= 0 || headlen > msg.length - 4){
			throw new PushdProtocolException("protocol head length is invalid");
		}
		byte[] headbytes = Arrays.copyOfRange(msg, 4, headlen + 4);
		CmdLine cmd = new CmdLine();
		try {
			cmd.op = new String(headbytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new PushdProtocolException("protocol 解析HEAD 出错");
		}
		// Example: op "ping" gives an 8-byte msg with headlen 4, so 4 + 4 equals the length and
		// body stays null.
		if(headlen + 4 == msg.length){
			return cmd;
		}
		// At least one byte must follow the body length field, so a frame declaring a zero-length
		// body is rejected.
		if(msg.length <= headlen + 4 + 4){
			throw new PushdProtocolException("protocol body error, no enough byte wrap body length of 4 byte");
		}
		byte[] bodylenbytes = Arrays.copyOfRange(msg, headlen + 4, (headlen + 4) + 4);
		int bodylen = ByteBuffer.wrap(bodylenbytes).order(ByteOrder.BIG_ENDIAN).getInt();
		if(bodylen < 0 || msg.length != headlen + 4 + 4 + bodylen){
			throw new PushdProtocolException("protocol package real length is not equal headlen + 4 + 4 + bodylen");
		}
		byte[] bodybytes = Arrays.copyOfRange(msg, (headlen + 4 + 4), msg.length);
		try {
			cmd.body = new String(bodybytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new PushdProtocolException("protocol 解析BODY 出错");
		}
		return cmd;
	}
}
