/*
 * Message carried between client and server: id, send time, sender, receiver and content. It can
 * be turned into JSON through JsonUtil and written to a Parcel. The three-argument constructor
 * makes a new message with a fresh id and timestamp, and the five-argument one rebuilds an
 * existing message. The Parcel constructor reads the fields in the exact order writeToParcel
 * writes them, and both must keep that order.
 */
package com.miretix.ipc.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.json.JSONException;

/**
 * 描述：消息载体
 *
 *
 * {@hide}
 */
public class MessageBodyBean implements Parcelable {

    /**
     * id
     */
    private String messageId;
    /**
     * 内容
     */
    private String content;
    /**
     * 发送方
     */
    private String from;
    /**
     * 接收方
     */
    private String to;
    /**
     * 发送时间
     */
    private long timeSend;

    public MessageBodyBean(String from, String to, String content) {
        this.from = from;
        this.to = to;
        this.content = content;
        // A random UUID with its dashes removed, for example 36 characters becoming 32 hex
        // characters.
        this.messageId = UUID.randomUUID().toString().replaceAll("-", "");
        // Milliseconds since the epoch at the moment of construction.
        this.timeSend = System.currentTimeMillis();
    }

    /**
     * This keeps the given id and send time, so a rebuilt message keeps the identity of the
     * original.
     */
    public MessageBodyBean(String messageId, long timeSend, String from, String to, String content) {
        this.messageId = messageId;
        this.timeSend = timeSend;
        this.from = from;
        this.to = to;
        this.content = content;
    }

    /**
     * The read order must mirror writeToParcel: id, time, from, to, content.
     */
    protected MessageBodyBean(Parcel in) {
        messageId = in.readString();
        timeSend = in.readLong();
        from = in.readString();
        to = in.readString();
        content = in.readString();
    }

    /**
     * Parcelable requires this field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<MessageBodyBean> CREATOR = new Creator<MessageBodyBean>() {
        @Override
        public MessageBodyBean createFromParcel(Parcel in) {
            return new MessageBodyBean(in);
        }

        @Override
        public MessageBodyBean[] newArray(int size) {
            return new MessageBodyBean[size];
        }
    };

    public String getContent() {
        return content;
    }

    public String getFrom() {
        return from;
    }

    public String getId() {
        return messageId;
    }

    public long getTimeSend() {
        return timeSend;
    }

    public String getTo() {
        return to;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setId(String messageId) {
        this.messageId = messageId;
    }

    public void setTimeSend(long timeSend) {
        this.timeSend = timeSend;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String toJson() throws JSONException {
        // The argument order here is the order JsonUtil.toJson receives the fields in.
        return JsonUtil.toJson(messageId, timeSend, from, to, content);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must also be made in the Parcel constructor.
        dest.writeString(messageId);
        dest.writeLong(timeSend);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(content);
    }
}
