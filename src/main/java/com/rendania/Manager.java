/*
 * Wraps one PushdClient connection and turns each server request into a Message. Most operations
 * send a command and then call readResponse, which reads one reply line and decodes its leading
 * status code through Message.decodeRawResponse. getToken, getAppKey and authServer read the reply
 * themselves and strip a keyword prefix instead. A send IOException becomes failed "connect
 * broken", a read IOException becomes timeOut "timeout", and a PushdProtocolException becomes
 * failed with its text. Every call is a send followed by one read on the shared client, so the
 * line read is taken as the answer to the command just sent.
 */
package com.rendania;

import com.rendania.engine.CmdLine;
import com.rendania.engine.PushdClient;
import com.rendania.exception.PushdProtocolException;

import java.io.IOException;

public class Manager {

	private PushdClient client;
	
	private String host;
	
	private int port;
	
	/**
	 * Connects at once; the IOException propagates so ImAssistant.init can detect failure, and
	 * host and port are stored only after the connection succeeds.
	 */
	Manager(String host, int port) throws IOException{
		this.client = new PushdClient(host, port);
		this.client.connect();
		this.host = host;
		this.port = port;
	}

	
	
	/**
	 * Close errors are printed, not thrown, so callers always return normally.
	 */
	public void close(){
		try {
			this.client.closeAnyWay();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置read方式invoke时的超时时间
	 * @param time
	 */
	public boolean setReadTime(int time){
		return this.client.setReadTimeOut(time);
	}
	
	public boolean reConnect(String host, int port){
		
		if(this.client == null){
			throw new RuntimeException("client is null, check if you have not init ImAssistant");
		}
		// The new host and port are stored before the attempt, so they change even when reConnect
		// returns false.
		this.host = host;
		this.port = port;
		return this.client.reConnect(host, port);
	}
	
	
	public Message getToken(){
		
		try {
			// If the send fails, no reply is expected, so it returns before reading.
			this.client.getToken();
		} catch (IOException e) {
			return new Message(Message.Status.failed, "connect broken");
		}
		//response of token info
		CmdLine res;
		try {			
			res = this.client.read();
		} catch (IOException e) {
			return new Message(Message.Status.timeOut, "timeout");
		}catch(PushdProtocolException e){
			return new Message(Message.Status.failed, e.getMessage());
		}
		
		// A null reply yields a null Message rather than a failed one, so callers of getToken must
		// check for null.
		if(res == null){
			return null;
		}
		// Removes every occurrence of "TOKEN ", for example "TOKEN abc" gives "abc".
		return new Message(Message.Status.success, res.getBody().replace("TOKEN ", ""));

	}
	
	public Message subscribe(String channelName, String channelId, String... uuids){
		try {
			this.client.subs(channelName, channelId, uuids);
		} catch (IOException e) {
			return new Message(Message.Status.failed, "connect broken");
		}
		return readResponse();
	}
	
	public Message addUserIntoRoom(String channelId, String... uuids){
		try {
			this.client.addUserIntoRoom(channelId, uuids);
		} catch (IOException e) {
			return new Message(Message.Status.failed, "connect broken");
		}
		return readResponse();
	}
	
	
	public Message unSubscribe(String channelId, String... uuids){
		
		try {
			this.client.unsubs(channelId, uuids);
		} catch (IOException e) {
			return new Message(Message.Status.failed, "connect broken");
		}
		return readResponse();
	}
	
	public Message disolveRoom(String channelId){
		try {
			this.client.disolve(channelId);
		} catch (IOException e) {
			return new Message(Message.Status.failed, "connect broken");
		}
		return readResponse();
	}
	
	public Message getAppKey(){
		
		try {
			this.client.getAppKey();
		} catch (IOException e) {
			return new Message(Message.Status.failed, "connect broken");
		}
		//response of appkey info
		CmdLine res;
		try {			
			res = this.client.read();
		} catch (IOException e) {
			return new Message(Message.Status.timeOut, "timeout");
		}catch(PushdProtocolException e){
			return new Message(Message.Status.failed, e.getMessage());
		}
		// An empty body is reported as failed, with the empty body as its text.
		if("".equals(res.getBody())){
			return new Message(Message.Status.failed, res.getBody());
		}
		
		// Only the first "APPKEY " is removed, for example "APPKEY k1" gives "k1".
		String appkey = res.getBody().replaceFirst("APPKEY ", "");
		
		return new Message(Message.Status.success, appkey);
	}
	
	/**推送消息到个人
	 * @param message
	 */
	public Message pushMessageToPerson(String message){
		
		try {
			this.client.pushMessageToPerson(message);
		} catch (IOException e) {
			return new Message(Message.Status.failed, "connect broken");
		}
		return readResponse();
		
	}
	
	/**更新或添加pushid
	 * @param userId
	 * @param pushId
	 */
	public Message updateOrAddUserPushId(String userId, String pushId){
		try {
			this.client.updateOrAddUserPushId(userId, pushId);
		} catch (IOException e) {
			return new Message(Message.Status.failed, "connect broken");
		}
		return readResponse();
	}
	
	/**允许用户接受离线消息
	 * @param userId
	 * @param isAllowNotify
	 */
	public Message setUserOfflineNotify(String userId, boolean isAllowNotify){
		try {
			this.client.setOfflineNotify(userId, isAllowNotify);
		} catch (IOException e) {
			return new Message(Message.Status.failed, "connect broken");
		}
		return readResponse();
	}
	
	/**
	 * create user
	 * @param userId
	 */
	public Message createUser(String userId){
		try {
			this.client.createUser(userId);
		} catch (IOException e) {
			return new Message(Message.Status.failed, "connect broken");
		}
		return readResponse();
	}
	
	
	/**发布群消息
	 * @param type
	 * @param chatRoomId
	 * @param message
	 */
	public Message publishNotificationInChatRoom(int type,String chatRoomId,String message){
		// Builds a space-separated line, for example type 4, room "room2" and message "hi" give "4
		// room2 hi". The message comes last, so it may itself contain spaces.
		String data = String.format("%d %s %s", type,chatRoomId,message);
		try {
			this.client.publishNotificationInChatRoom(data);
		} catch (IOException e) {
			return new Message(Message.Status.failed, "connect broken");
		}
		return readResponse();
	}

	
	public Message authServer(String appKey){
		
		try {
			this.client.authServer(appKey);
		} catch (IOException e) {
			return new Message(Message.Status.failed, "connect broken");
		}
		//response of auth info
		CmdLine res;
		try {			
			res = this.client.read();
		} catch (IOException e) {
			return new Message(Message.Status.timeOut, "timeout");
		}catch(PushdProtocolException e){
			return new Message(Message.Status.failed, e.getMessage());
		}
		
		String token = null;
		// An "Already authed server" reply returns the token already held on the client. A reply
		// such as "AUTHSERVER xyz" gives "xyz", and any other reply is failed with the raw body.
		if(res.getBody().startsWith("Already authed server")){
			token = client.token;
		}else if(res.getBody().startsWith("AUTHSERVER")){
			token = res.getBody().replaceFirst("AUTHSERVER ", "");
		}else{
			return new Message(Message.Status.failed, res.getBody());
		}
		return new Message(Message.Status.success, token);
	}
	
	
	public void setServerTerm(String term){
		// Overwrites the same client token field that authServer returns when the server reports
		// it is already authed.
		client.token = term;
	}
	
	/**
	 * Shared reply path for all commands whose answer starts with a numeric status code.
	 */
	Message readResponse(){
		CmdLine res;
		try {			
			res = this.client.read();
		} catch (IOException e) {
			return new Message(Message.Status.timeOut, "timeout");
		}catch(PushdProtocolException e){
			return new Message(Message.Status.failed, e.getMessage());
		}	
		
		return Message.decodeRawResponse(res.getBody());
	}
	
	
}
