/*
 * Client for a push server over one TCP socket. connect opens the socket and wraps it in
 * FixedLengthProtocol, and each command method then sends one frame whose op names the command and
 * whose body is mostly the token followed by space-separated arguments. Command methods never read
 * replies; callers fetch them with read, which blocks up to the read timeout. connect must run
 * first, because protocol is only set there.
 */
package com.rendania.engine;

import com.rendania.exception.PushdProtocolException;
import com.rendania.tools.DebugTool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

public class PushdClient {
	private String host;
	private int port;
	private volatile Socket sock;
	private IProtocol protocol;
	/**
	 * In milliseconds, applied as SO_TIMEOUT so a blocked read throws SocketTimeoutException after
	 * 5 seconds.
	 */
	private static final int readTime = 5000; //默认读取超时时间
	public PushdClient(String host, int port){
		this.host = host;
		this.port = port;
	}
	public void connect() throws IOException{
		// Closes any earlier socket first, so calling connect again replaces the connection rather
		// than leaving the old one open.
		this.closeAnyWay();
		this.sock = new Socket();
		sock.setSoTimeout(readTime); //设置读取超时时间为5秒
		try {
			this.sock.connect(new InetSocketAddress(this.host, this.port));
		} catch (IOException e) {
			this.closeAnyWay();
			throw e;
		}
		// These DebugTool fields are static, so with several clients they describe whichever
		// connected last.
		DebugTool.linkPort = this.sock.getLocalPort();
		DebugTool.connectTime = new Date();
		this.protocol = new FixedLengthProtocol(sock);
	}
	/**
	 * Returns false for a negative time or when the socket rejects the setting. Zero means reads
	 * block without limit.
	 */
	public boolean setReadTimeOut(int time){
		if(time < 0){
			return false;
		}
		try {
			this.sock.setSoTimeout(time);
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Assigned by the caller; while it is null, String.format writes the text "null" into every
	 * body that includes it.
	 */
	public String token;
	public String uuid;
	public void getToken() throws IOException{
		this.protocol.writeMsg("gettoken", null);
	}
	public void publish(String channel, String msg) throws IOException{
		this.protocol.writeMsg("pub", String.format("%s %s %s", this.token,channel, msg));
	}
	public void subscribe(String channel) throws IOException{
		this.protocol.writeMsg("sub", String.format("%s %s", this.token,channel));
	}
	public void unSubscribe(String channel) throws IOException{
		this.protocol.writeMsg("unsub", String.format("%s %s", this.token,channel));
	}
	//创建聊天室
	public void createRoom(String... uuids) throws IOException{
		// With no uuids nothing is sent. Otherwise each uuid is prefixed with a space, so token
		// "t" and uuids a, b give the body "t a b".
		if(uuids.length == 0){
			return;
		}
		StringBuffer buffer = new StringBuffer();
		for(String uuid : uuids){
			buffer.append(" ");
			buffer.append(uuid);
		}
		this.protocol.writeMsg("create_room", String.format("%s%s", this.token,buffer.toString()));
	}
	//加入聊天室
	public void joinRoom(String roomid) throws IOException{
		this.protocol.writeMsg("join_room", String.format("%s %s", this.token,roomid));
	}
	//离开聊天室
	public void leaveRoom(String roomid) throws IOException{
		this.protocol.writeMsg("leave_room", String.format("%s %s", this.token,roomid));
	}
	//发送聊天室消息
	public void sendMsg(String roomid, String message) throws IOException{
		this.protocol.writeMsg("sendmsg", String.format("%s %s %s", this.token,roomid, message));
	}
	//设置uuid
	public void setUuid(String uuid) throws IOException{
		this.protocol.writeMsg("setuuid", String.format("%s %s", this.token,uuid));
		
	}
	//客户端认证
	public void auth(String token) throws IOException{
		// auth and authServer send their argument alone as the body, without the token.
		this.protocol.writeMsg("auth_client", token);
	}
	//服务器认证
	public void authServer(String appkey) throws IOException{
		this.protocol.writeMsg("auth_server", appkey);
	}
	//更新用户pushid
	public void updateOrAddUserPushId(String userid, String pushId) throws IOException{
		this.protocol.writeMsg("up_ad_pushId", String.format("%s %s %s", this.token, userid, pushId));
	}
	//设置离线推送
	public void setOfflineNotify(String userid,boolean isAllowNotify) throws IOException{
		if(isAllowNotify){
			this.protocol.writeMsg("set_notify", String.format("%s %s 1", this.token, userid));
		}else{
			this.protocol.writeMsg("set_notify", String.format("%s %s 0", this.token, userid));
		}
	}
	//创建用户
	public void createUser(String userid) throws IOException{
		this.protocol.writeMsg("user_create", String.format("%s %s", this.token, userid));
	}
	//单聊消息推送
	public void pushMessageToPerson(String data) throws IOException{
		this.protocol.writeMsg("pntus", String.format("%s %s", this.token, data));
	}
	//为一批用户订阅渠道
	public void subs(String channelName, String channelId, String[] userids) throws IOException{
		StringBuffer buffer = new StringBuffer();
		for(String userid : userids){
			buffer.append(" ");
			buffer.append(userid);
		}
		// An empty userids array still sends the command, carrying only the token, channelName and
		// channelId.
		this.protocol.writeMsg("subs", String.format("%s %s %s%s", this.token, channelName, channelId, buffer.toString()));
	}
	//添加一批用户插入到群中
	public void addUserIntoRoom(String channelId, String[] userids) throws IOException{
		StringBuffer buffer = new StringBuffer();
		for(String userid : userids){
			buffer.append(" ");
			buffer.append(userid);
		}
		this.protocol.writeMsg("add_into_room", String.format("%s %s%s", this.token, channelId, buffer.toString()));
	}
	public void unsubs(String channelId, String[] userids) throws IOException{
		StringBuffer buffer = new StringBuffer();
		for(String userid : userids){
			buffer.append(" ");
			buffer.append(userid);
		}
		this.protocol.writeMsg("unsubs", String.format("%s %s%s", this.token, channelId, buffer.toString()));
	}
	public void disolve(String channelId) throws IOException{
		this.protocol.writeMsg("disolve", String.format("%s %s", this.token, channelId));
	}
	public void getAppKey() throws IOException{
		this.protocol.writeMsg("getappkey", null);
	}
	public void publishNotificationInChatRoom(String payload) throws IOException{
		this.protocol.writeMsg("pnicr", String.format("%s %s", this.token,payload));
	}
	//客户端读取服务器发来的消息
	public CmdLine read() throws IOException, PushdProtocolException{
		return this.protocol.readCmdLineMsg();
	}
	public void ping() throws IOException{
		this.protocol.writeMsg("ping", null);
	}
	//任何情况下关闭socket
	public void closeAnyWay() throws IOException{
		if(this.sock != null){
			this.sock.close();
			this.sock = null;
		}
	}
	/**
	 * The new host and port are kept even when connecting fails, so a later connect uses them.
	 * Failure is reported only as false.
	 */
	public boolean reConnect(String host, int port){
		this.host = host;
		this.port = port;
		try {
			this.connect();
			return true;
		} catch (IOException e) {
			this.sock = null;
			return false;
		}
	}
	/**
	 * Only reflects whether a socket object is held, not whether the server still answers.
	 */
	public boolean isConnected(){
		return this.sock != null;
	}
}
