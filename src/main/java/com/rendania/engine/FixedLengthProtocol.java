/*
 * Frames messages over a socket's streams, where every frame starts with a 4-byte big-endian
 * length of the rest. writeMsg and WriteBinMsg build a whole frame in one ByteBuffer and send it
 * with a single write and flush. readCmdLineMsg reads one frame through readMsg and passes its
 * payload to CmdLine.decode.
 */
package com.rendania.engine;

import com.rendania.exception.PushdProtocolException;
import com.rendania.tools.DebugTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FixedLengthProtocol implements IProtocol {

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private static final int MAX_READ_LEN = 1024 * 1024 * 10;
	/**
	 * If opening either stream fails, the error is only printed and in or out stays null.
	 */
	public FixedLengthProtocol(Socket sock){
		try{
			this.socket = sock;
			in = new DataInputStream(sock.getInputStream());
			out = new DataOutputStream(sock.getOutputStream());
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	public CmdLine readCmdLineMsg() throws IOException, PushdProtocolException{
		return CmdLine.decode(readMsg());
	}
	/**
	 * Blocks until the 4-byte length and then the whole payload arrive; readFully throws
	 * EOFException if the stream ends first. A negative length, or one over 10 MiB, is logged and
	 * returns null without reading the payload.
	 */
	public final byte[] readMsg() throws IOException{
		byte[] temp = new byte[4];
		in.readFully(temp, 0, 4);//读取长度
		int msgLen = ByteBuffer.wrap(temp).order(ByteOrder.BIG_ENDIAN).getInt();
		if(msgLen < 0){
			DebugTool.log("协议出错：msgLen < 0");
			return null;
		}
		if(msgLen > MAX_READ_LEN){
			DebugTool.log("协议出错： msgLen:" + MAX_READ_LEN);
			return null;
		}
		temp = new byte[msgLen];
		in.readFully(temp, 0, msgLen);
		return temp;
	}
	
	public void writeMsg(String op, String data) throws IOException{
		
		byte[] op_byte = op.getBytes("utf-8");
		ByteBuffer buffer = null;
		int fullLen = 0;
		byte[] data_byte = null;
		// Null and empty data are both sent without body fields, so the receiver gets a null body.
		// Example: op "ping" makes a 12-byte frame of fullLen 8, op length 4 and the 4 op bytes.
		if(data == null || "".equals(data)){
			//没有数据包，仅仅一个请求的话时，协议内容为op的长度字段
			buffer = ByteBuffer.allocate(op_byte.length + 4 + 4).order(ByteOrder.BIG_ENDIAN); //全包长度 +　op_len 的长度
			fullLen = op_byte.length + 4;
			buffer.putInt(fullLen);//协议长度
		}else{
			data_byte = data.getBytes("utf-8");
			//协议内容为op的长度字段 + body的长度字段 + op + body
			buffer = ByteBuffer.allocate(op_byte.length + data_byte.length + 4 + 4 + 4).order(ByteOrder.BIG_ENDIAN); //全包长度 +　op_len 的长度 + data_len的长度 + op 长度 + data 长度
			// fullLen excludes its own 4 bytes, which is why the buffer is allocated 4 bytes more
			// than fullLen.
			fullLen = op_byte.length + data_byte.length + 4 + 4;
			buffer.putInt(fullLen);
		}
		buffer.putInt(op_byte.length);
		buffer.put(op_byte);
		if(data_byte != null){
			buffer.putInt(data_byte.length);
			buffer.put(data_byte);
		}
		out.write(buffer.array());
		out.flush();
	}
	@Override
	public void WriteBinMsg(String op, String cmd, byte[] data)
			throws IOException {
		byte[] op_byte = op.getBytes("utf-8");
		byte[] cmd_byte = cmd.getBytes("utf-8");
		//协议内容为op的长度字段 + body的长度字段 + op + body
		ByteBuffer buffer = ByteBuffer.allocate(
				op_byte.length + cmd_byte.length + 1 + data.length + 4 + 4 + 4
				).order(ByteOrder.BIG_ENDIAN); //全包长度 +　op_len 的长度 + data_len的长度 + op 长度 + data 长度
		int fullLen = op_byte.length + cmd_byte.length + 1 + data.length + 4 + 4;
		buffer.putInt(fullLen);//协议长度
		buffer.putInt(op_byte.length);
		buffer.put(op_byte);
		// The body is cmd, one space byte, then the raw data, and its length field counts all
		// three. The frame therefore keeps the same op-then-body layout as writeMsg.
		buffer.putInt(cmd_byte.length + 1 + data.length);
		buffer.put(cmd_byte);
		buffer.put((byte) 32);//空格
		buffer.put(data);
		out.write(buffer.array());
		out.flush();
	}
}
