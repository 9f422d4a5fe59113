/*
 * An immutable pair of a status code and a text, used as the result of every request.
 * decodeRawResponse parses replies of the form "<code> <text>" and keeps only the codes 200, 400
 * and 508 as their own statuses.
 */
package com.rendania;

public class Message {

	public static class Status{
		public static final int success = 200;
		public static final int timeOut = 2;//本地sdk定义，服务器响应超时
		public static final int failed = 400;
		public static final int termError = 508;//invalid term
	}
	
	private int status;
	
	private String msg;

	public Message(int status, String msg) {
		super();
		this.status = status;
		this.msg = msg;
	}
	
	public int getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}
	
	static Message decodeRawResponse(String data){
		if(data == null || data.equals("")){
			return  new Message(Message.Status.failed, "empty response data");
		}
		// The first space separates the code from the text, for example "200 ok" gives index 3.
		int index = data.indexOf(" ");
		if(index == -1){
			return new Message(Message.Status.failed,  "response data is damaged,data is:" + data);
		}
		
		String info;
		int code;
		try {
			code = Integer.parseInt(data.substring(0, index));
		} catch (NumberFormatException e) {
			return new Message(Message.Status.failed, "response code cannot be parsed info int, data is:" + data);
		}
		// Strips the code and one space, so "200 ok" gives info "ok".
		info = data.replaceFirst(code + " ", "");
		
		switch(code){
		
		case Message.Status.success:
			return new Message(Message.Status.success,  info);
		
		case Message.Status.failed:
			return new Message(Message.Status.failed,  info);
			
		case Message.Status.termError:
			return new Message(Message.Status.termError,  info);
			
		// Unknown codes such as "301 moved" become failed and keep the whole raw line, including
		// the code.
		default:
			return new Message(Message.Status.failed,  data);
		}
	}
}
