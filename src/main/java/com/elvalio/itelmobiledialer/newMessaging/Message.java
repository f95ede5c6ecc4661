/*
 * Carries one queued instant message or group-chat request: dialog identifiers (call ID, tags,
 * branch, sequence number), sender and user, content, group fields and a timestamp. It also holds
 * the public msgType, isSuccessful and multi-part fields. Plain getters and setters share these
 * fields, and clone gives an independent copy.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import java.io.Serializable;

/**
 * One instant message (or group-chat request) in IMMessageProcessor's queue, which is saved to
 * MSG_QUEUE.txt, so the class is Serializable. msgType says what the run loop still has to send.
 */
public class Message implements Serializable, Cloneable {
    /**
     * Kept fixed so a queue file written earlier still deserializes while the fields stay
     * compatible; a different value makes reading a saved queue fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The run loop switches on these ordinals: 1 and 9/11 are resent until a reply marks them, 2 is
     * answered until the ACK comes, 7 and 10 are sent once, 12 is answered once with its callbacks.
     */
    public enum MessageType {
        /**
         * Ordinals count from INVALID = 0, so IM_SEND is 1, IM_RECEIVE 2, IM_ACK_SEND 7,
         * IM_GROUP_SUBSCRIBE_SEND 9 and IM_GROUP_UPDATE_RECV 12; inserting or reordering constants
         * shifts them and changes what the run loop does.
         */
        INVALID, IM_SEND, IM_RECEIVE, IM_100_TRYING, IM_200_OK_RECV, IM_404_NOT_FOUND, IM_ACK_RECV,
        IM_ACK_SEND, IM_200_OK_SEND, IM_GROUP_SUBSCRIBE_SEND, IM_GROUP_SUBSCRIBE_RECV,
        IM_GROUP_UPDATE_SEND, IM_GROUP_UPDATE_RECV
    }

    public enum MessageStatus {
        IM_SEND_TRYING, IM_GROUP_CREATE, IM_GROUP_UPDATE_SUBJECT_CHANGE, IM_GROUP_UPDATE_ADD,
        IM_GROUP_UPDATE_REMOVE, IM_GROUP_QUERY, IM_GROUP_LEAVE
    }

    /**
     * Public, and also reachable through getMsgType/setMsgType; stays INVALID (ordinal 0) until a
     * type is set.
     */
    public MessageType msgType = MessageType.INVALID;
    public boolean isSuccessful = false;
    public boolean multiPart = false;
    public String multiPartNumber = "";

    private String callID;
    private String fromUser;
    private String user;
    private String fromTag;
    private String toTag;
    private String branch;
    private int sequenceNumber;
    /**
     * Content and group strings start empty rather than null, while the dialog identifiers and
     * msgStatus start null until set.
     */
    private String msgContent = "";
    private MessageStatus msgStatus;
    private long timeStamp;
    private String groupId = "";
    private String groupName = "";
    private String groupMembers = "";

    public String getCallID() { return callID; }
    public void setCallID(String callID) { this.callID = callID; }
    public String getFromUser() { return fromUser; }
    public void setFromUser(String fromUser) { this.fromUser = fromUser; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getFromTag() { return fromTag; }
    public void setFromTag(String fromTag) { this.fromTag = fromTag; }
    public String getToTag() { return toTag; }
    public void setToTag(String toTag) { this.toTag = toTag; }
    public String getBranch() { return branch; }
    public void setBranch(String branch) { this.branch = branch; }
    public int getSequenceNumber() { return sequenceNumber; }
    public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
    public String getMsgContent() { return msgContent; }
    public void setMsgContent(String msgContent) { this.msgContent = msgContent; }
    public MessageStatus getMsgStatus() { return msgStatus; }
    public void setMsgStatus(MessageStatus msgStatus) { this.msgStatus = msgStatus; }
    public MessageType getMsgType() { return msgType; }
    public void setMsgType(MessageType msgType) { this.msgType = msgType; }
    public long getTimeStamp() { return timeStamp; }
    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public String getGroupMembers() { return groupMembers; }
    public void setGroupMembers(String groupMembers) { this.groupMembers = groupMembers; }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable, so it is wrapped as an
            // unchecked error instead of being declared.
            throw new AssertionError(e);
        }
    }
}
