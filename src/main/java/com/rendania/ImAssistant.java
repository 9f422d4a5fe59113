package com.rendania;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

public class ImAssistant {

    private Manager manager;

    /**
     * Returns null instead of throwing when the first connect fails, so every caller must check
     * for null before use.
     */
    public static ImAssistant init(String host, int port) {
        ImAssistant assistant = null;
        try {
            assistant = new ImAssistant(new Manager(host, port));
        } catch (IOException e) {
        }
        return assistant;
    }

    private ImAssistant(Manager manager) {
        this.manager = manager;
    }

    /**
     * close connection
     */
    public void close() {
        this.manager.close();
    }

    public boolean setReadTime(int time) {
        return this.manager.setReadTime(time);
    }

    /**
     * reconnect
     * 
     * @param host
     *            ip address
     * @param port
     *            service port
     */
    public boolean reConnect(String host, int port) {
        return this.manager.reConnect(host, port);
    }

    /**
     * 获取身份凭证
     */
    public Message getToken() {
        return this.manager.getToken();
    }

    @Deprecated
    public Message subscribe(String roomName, String roomId, String... userIds) {
        return this.manager.subscribe(roomName, roomId, userIds);
    }

    /**
     * create chatroom function.
     * 
     * @param roomId
     *            chatroom identifier
     * @param userIds
     *            user identifiers
     */
    public Message createChatRoom(String roomId, String... userIds) {
        // Creates the room through the same subscribe call as the deprecated method, with an empty
        // room name.
        return this.manager.subscribe("", roomId, userIds);
    }

    /**
     * add user into chatroom.
     * 
     * @param roomId
     *            chatroom identifier
     * @param uuids
     *            add user identifier, also can set more than one user
     */
    public Message addUserToChatRoom(String roomId, String... uuids) {
        return this.manager.addUserIntoRoom(roomId, uuids);
    }

    @Deprecated
    public Message unSubscribe(String roomId, String... userIds) {
        return this.manager.unSubscribe(roomId, userIds);
    }

    /**
     * remove user from chatroom.
     * 
     * @param roomId
     *            chatroom identifier
     * @param userIds
     *            chatroom user identifier, also can set more than one user
     */
    public Message removeUserFromRoom(String roomId, String... userIds) {
        // Uses the same unsubscribe call as the deprecated unSubscribe.
        return this.manager.unSubscribe(roomId, userIds);
    }

    /**
     * disolve room.
     * 
     * @param channelId
     *            chatroom identifier
     */
    public Message disolveRoom(String channelId) {
        return this.manager.disolveRoom(channelId);
    }

    /**
     * get appkey from server
     */
    public Message getAppKey() {
        return this.manager.getAppKey();
    }

    /**
     * publish msg.
     * 
     * @param type
     *            message type
     * @param chatRoomId
     *            chatroom identifier
     * @param message
     *            publish message string
     */
    public Message publishNotificationInChatRoom(int type, String chatRoomId, String message) {
        // Only these two are checked; type is sent as given and rejection is left to the server.
        if (chatRoomId == null || message == null) {
            throw new IllegalArgumentException("function publishNotificationInChatRoom: chatRoomId or message is null");
        }
        return this.manager.publishNotificationInChatRoom(type, chatRoomId, message);
    }

    /**
     * update or register pushid
     */
    public Message updateOrAddUserPushId(String userId, String pushId) {
        return this.manager.updateOrAddUserPushId(userId, pushId);
    }

    /**
     * enable receive notification of offline
     */
    public Message enableUserOfflineNotify(String userId) {
        return this.manager.setUserOfflineNotify(userId, true);
    }

    /**
     * disable receive notification of offline
     */
    public Message disableUserOfflineNotify(String userId) {
        return this.manager.setUserOfflineNotify(userId, false);
    }

    /**
     * create user
     */
    public Message createUser(String userId) {
        return this.manager.createUser(userId);
    }

    /**
     * 推送点对点消息
     * @param type
     *            message type
     */
    public Message pushMessageToPerson(String message, int type, String... userIds) {

        // Builds the JSON payload here, so the manager sends it as one string; the type goes out
        // as a string such as "4", not a number.
        JSONObject object = new JSONObject();
        try {
            object.put("type", "" + type);
            object.put("message", message);
            object.put("userIds", userIds);
        } catch (JSONException e) {
        }
        // Any JSONException from the puts is dropped, and whatever was filled in before it is
        // still sent.
        return this.manager.pushMessageToPerson(object.toString());
    }

    /**
     * 向服务器发送appkey，等待返回session key
     */
    public Message authServer(String appKey) {
        return this.manager.authServer(appKey);
    }

    /**
     * set current session
     * 
     * @param term
     */
    public void setServerTerm(String term) {
        this.manager.setServerTerm(term);
    }
}
