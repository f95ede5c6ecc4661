/*
 * Queues and sends SIP instant messages and group-control messages, and matches incoming requests
 * and responses to queued entries by Call-ID. Outgoing text from pushFromUI and group requests
 * from pushGroupRelatedMessage, plus parsed network traffic from PushFromRecvThread, all go
 * through pushInToMessageQueue, which trims the queue, saves it to a private file and interrupts
 * the processor thread. That thread, once started by startMessageProcessor, repeatedly copies the
 * queue and passes each entry whose isSuccessful flag is false to
 * SIPProvider.prepareAndSendMessage. Entries stay and are resent until a received response or the
 * send loop sets isSuccessful, and the queue is reloaded from the same file on construction.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IMMessageProcessor extends Thread {

    /**
     * Current queue capacity; it is static, so all instances share it, and pushInToMessageQueue
     * raises or lowers it to the live count.
     */
    private static int MESSAGE_QUEUE_SIZE = 100;
    /**
     * Level that trimming aims to get below when the queue is full.
     */
    private static final int STANDARD_MESSAGE_QUEUE_SIZE = 100;

    private List<Message> messageQueue;
    /**
     * Written by start and stop and read by the processor thread's loop, hence volatile.
     */
    private volatile boolean running = false;
    private Context mContext;
    /**
     * Mirrors messageQueue.size(); every add or remove in pushInToMessageQueue adjusts it by one.
     */
    private int msgCount;
    private SIPProvider iSipProvider;
    /**
     * Maximum characters per outgoing part; longer UI text is split into several messages.
     */
    private static final int MAX_MSG_SIZE = 425;
    /**
     * Incremented once per outgoing UI part or group message to give each a new sequence number.
     */
    private int msgSequenceNumber;
    /**
     * Collects numbered fragments of incoming multipart messages, keyed by their sent time.
     */
    private MultiPartMessages mPM;
    private ByteArray temp = new ByteArray();
    /**
     * Scratch buffers reused on every PushFromRecvThread call, which is why that method runs in a
     * synchronized block.
     */
    ByteArray headerBuffer = new ByteArray(1400);
    ByteArray valueBuffer = new ByteArray(1400);

    /**
     * Restores the saved queue first; if nothing could be read a fresh synchronized list is used,
     * and the capacity grows to fit a restored queue larger than 100.
     */
    public IMMessageProcessor(Context c, SIPProvider iSipProvider) {
        mContext = c;
        mPM = new MultiPartMessages();
        this.iSipProvider = iSipProvider;
        LoadMessageQueueFromFile();
        if (messageQueue == null)
            messageQueue = Collections.synchronizedList(new ArrayList<Message>());
        msgCount = messageQueue.size();
        if (msgCount > MESSAGE_QUEUE_SIZE)
            MESSAGE_QUEUE_SIZE = msgCount;
    }

    /**
     * Replaces messageQueue with the list serialized by saveMessageQueueToFile; on any failure,
     * such as no file yet on first run, the exception is only printed and messageQueue keeps its
     * previous value.
     */
    public void LoadMessageQueueFromFile() {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(mContext.openFileInput("MSG_QUEUE.txt"));
            messageQueue = (List<Message>) in.readObject();
            in.close();
        } catch (IOException e) {
            e.getMessage();
            e.printStackTrace();
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Overwrites the whole file with the current queue; it runs after every enqueue and on stop,
     * and errors are printed, not thrown.
     */
    public void saveMessageQueueToFile() {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(mContext.openFileOutput("MSG_QUEUE.txt", Context.MODE_PRIVATE));
            out.writeObject(messageQueue);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each part is queued separately with its own Call-ID, but the provider gets one copy of the
     * first part carrying all parts' text joined back together. msgContent must be non-empty,
     * since get(0) needs at least one part.
     */
    public void pushFromUI(String user, String msgContent, long sentTime, boolean isGroup) {
        List<Message> msgList = createNewMsgStuctForUiMsg(new String(user), new String(msgContent), sentTime, isGroup); // creating item to be push into sms queue
        StringBuilder sb = new StringBuilder();
        for (Message msg : msgList) {
            pushInToMessageQueue(msg);
            sb.append(msg.getMsgContent());
        }
        startMessageProcessor(); // start the processor if it is not running yet
        // The clone keeps the queued first part's content unchanged while the copy gets the full
        // text.
        Message m = (Message) msgList.get(0).clone();
        m.setMsgContent(sb.toString());
        iSipProvider.handleOutgoingMessage(m, msgContent);
    }

    /**
     * The group message takes the next sequence number and is queued as not yet sent, so the
     * processor thread will transmit it.
     */
    public void pushGroupRelatedMessage(String user, String groupName, String groupID, String groupMembers, Message.MessageStatus status, Message.MessageType type) {
        Message msg = createNewMsgStuctForGroupRelatedMessage(groupID, groupName, user, groupMembers, type, status, ++msgSequenceNumber);
        pushInToMessageQueue(msg);
        startMessageProcessor();
    }

    /**
     * Parses a raw SIP request or response, finds or creates the Message for its Call-ID, and acts
     * on it by type. Returns null when a response or ACK matches nothing usable in the queue;
     * otherwise returns the message, which is the queued object itself when the Call-ID was
     * already queued.
     */
    public Message PushFromRecvThread(ByteArray byteMessage, String ToTag, int CSeqNumber, int msgExpTime, Message.MessageType type, Message.MessageStatus status) {
        synchronized (this) {
            String fromTag;
            long sentTime;
            String messageContent = "";
            String toPart = "";
            String fromPart = "";
            int index;
            String groupID = "";
            String groupSubject = "";
            String groupMembers = "";
            headerBuffer.reset();
            valueBuffer.reset();
            // Each header value is read into headerBuffer, bounded by the given length, and the
            // two shared buffers are reset before each read because they carry the previous
            // header's bytes.
            byteMessage.getStrValueUptoSlashR("Call-ID: ", headerBuffer, 150);
            String callId = headerBuffer.toString();

            headerBuffer.reset();
            valueBuffer.reset();
            byteMessage.getStrValueUptoSlashR("From:", headerBuffer, 500);
            headerBuffer.getStrValueUptoSlashR("tag=", valueBuffer, 74);
            fromTag = valueBuffer.toString();

            headerBuffer.reset();
            valueBuffer.reset();
            byteMessage.getStrValueUptoSlashR("To:", headerBuffer, 500);
            headerBuffer.getStrValueUptoSlashR("tag=", valueBuffer, 74);
            // A request with no To tag gets a local one made from a fixed prefix and two
            // add3RandomDigit calls.
            if (valueBuffer.isEmpty()) {
                valueBuffer.append("555");
                iSipProvider.add3RandomDigit(valueBuffer);
                iSipProvider.add3RandomDigit(valueBuffer);
            }
            String toTag = valueBuffer.toString();

            headerBuffer.reset();
            byteMessage.getStrValueUptoSlashR("branch=", headerBuffer, 99);
            String branchID = headerBuffer.toString();

            headerBuffer.reset();
            // A missing or non-numeric Timestamp header falls back to the current time, which also
            // becomes the key for multipart reassembly.
            byteMessage.getStrValueUptoSlashR("Timestamp: ", headerBuffer, 150);
            if (!headerBuffer.isEmpty()) {
                try {
                    sentTime = Long.parseLong(headerBuffer.toString().trim());
                } catch (NumberFormatException e) {
                    sentTime = System.currentTimeMillis();
                }
            } else {
                sentTime = System.currentTimeMillis();
            }
            valueBuffer.reset();
            // The body is taken from after the blank line that ends the headers, up to 1000 bytes,
            // and decoded as UTF-8 where possible.
            byteMessage.getStrValueUptoSlashR("\r\n\r\n", valueBuffer, 1000);
            try {
                messageContent = new String(valueBuffer.getBytes(), "UTF-8");
            } catch (Exception ignored) {
                messageContent = new String(valueBuffer.getBytes());
            }

            headerBuffer.reset();
            valueBuffer.reset();
            byteMessage.getStrValueUptoSlashR("To: <sip:", headerBuffer, 150);
            // Keeps only the user part of the SIP URI, the bytes before "@".
            index = headerBuffer.iTelStrstr("@");
            toPart = valueBuffer.append(headerBuffer, index).toString();

            headerBuffer.reset();
            valueBuffer.reset();
            byteMessage.getStrValueUptoSlashR("From: <sip:", headerBuffer, 150);
            index = headerBuffer.iTelStrstr("@");
            fromPart = valueBuffer.append(headerBuffer, index).toString();

            headerBuffer.reset();
            byteMessage.getStrValueUptoSlashR("X-GroupID: ", headerBuffer, 150);
            groupID = headerBuffer.toString();

            headerBuffer.reset();
            byteMessage.getStrValueUptoSlashR("Subject: ", headerBuffer, 150);
            groupSubject = headerBuffer.toString();

            headerBuffer.reset();
            byteMessage.getStrValueUptoSlashR("X-Members: ", headerBuffer, 1000);
            groupMembers = headerBuffer.toString();


            // Duplicate check over a copy of the queue: a retransmitted request or a response to
            // our own message has a Call-ID already queued.
            ArrayList<Message> messageQueue_snapshot = new ArrayList<Message>(messageQueue);

            boolean exists = false;
            for (Message m : messageQueue_snapshot) {
                if (m.getCallID().equals(callId)) {
                    exists = true;
                }
            }

            String receivedMessage = byteMessage.toString();
            boolean isGroupCreator = false;
            Message message = null;
            // When the Call-ID is already queued this returns that queued object, so the changes
            // below update the queue entry in place.
            message = createNewMsgStructForRecvThread(receivedMessage, fromPart, toPart, fromTag, toTag, branchID, callId, messageContent, sentTime, msgExpTime, type, status, groupID, groupSubject, groupMembers);
            switch (type) {
                case IM_RECEIVE:
                    if (!exists) {
                        // Multipart header value is "part/total", for example "2/3" gives p1 = 2
                        // and p2 = 3; unparseable values or ones where p1 < 1 or p2 < p1 both
                        // become 0.
                        if (byteMessage.iTelStrstr("X-iTelMultiPartIM: ") != -1) {
                            temp.reset();
                            new ByteArray(byteMessage).getStrValueUptoSlashR("X-iTelMultiPartIM: ", temp, 1000);
                            String p[] = temp.toString().split("/");
                            int p1 = 0, p2 = 0;
                            if (p.length == 2) {
                                try {
                                    p1 = Integer.parseInt(p[0].trim());
                                    p2 = Integer.parseInt(p[1].trim());
                                } catch (NumberFormatException e) {
                                    p1 = 0;
                                    p2 = 0;
                                }
                                if (p1 < 1 || p2 < p1) {
                                    p1 = 0;
                                    p2 = 0;
                                }
                            }
                            // callId is replaced by whatever mPM returns for this sentTime, the
                            // fragment is stored at position p1, and the content shown becomes the
                            // text mPM has gathered so far.
                            callId = mPM.getCallId(callId, sentTime);
                            mPM.put(sentTime, p1, messageContent, callId);
                            message.setMsgContent(mPM.getMessage(sentTime));
                            mPM.checkCompletion(sentTime, p2);
                        }
                        Log.i("toms", "from selim vai " + sentTime + " " + callId);
                        // Only a Call-ID not seen before is reported upward, so a retransmitted
                        // request is not shown twice.
                        iSipProvider.incomingMessage(callId, message);
                    }
                    // Queued as unsent whether new or duplicate, so the processor thread hands it
                    // to prepareAndSendMessage again.
                    message.isSuccessful = false;
                    pushInToMessageQueue(message);
                    Log.i("tomas", "tomas noob got message" + message.getMsgContent() + " caller id " + message.getCallID());
                    break;

                case IM_100_TRYING:
                    // A 100 Trying is used only if it answers a queued message still of type
                    // IM_SEND.
                    if (!exists) {
                        return null;
                    } else if (exists) {
                        if (message.msgType != Message.MessageType.IM_SEND) {
                            return null;
                        }
                    }
                    // Delivery status 100 is reported, as a group message when a group ID is set,
                    // and the entry is then marked done so the sender stops repeating it.
                    if (message.msgType != Message.MessageType.IM_100_TRYING)
                        iSipProvider.setMessageDeliveryStatue(message.getCallID().toString(), (short) 100, message.getGroupId().length() != 0 ? true : false);
                    message.setMsgType(Message.MessageType.IM_100_TRYING);
                    message.isSuccessful = true;
                    Log.i("tomas", "tomas noob got " + type + " for " + message.getMsgContent() + " caller id " + message.getCallID());
                    break;

                case IM_200_OK_RECV:
                case IM_404_NOT_FOUND:
                    // For group requests the group callback runs once, and only on 200;
                    // isSuccessful guards repeats and a 404 just marks the request finished.
                    if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_CREATE) {
                        if (!message.isSuccessful) {
                            if (type == Message.MessageType.IM_200_OK_RECV) {
                                iSipProvider.onGroupCreated(message.getFromUser(), message.getCallID(), message.getGroupId(), message.getGroupName(), message.getGroupMembers(), 1);
                            }
                            message.isSuccessful = true;
                        }
                        break;
                    } else if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
                        if (!message.isSuccessful) {
                            if (type == Message.MessageType.IM_200_OK_RECV) {
                                iSipProvider.onGroupNameUpdated(message);
                            }
                            message.isSuccessful = true;
                        }
                        break;
                    } else if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD) {
                        if (!message.isSuccessful) {
                            if (type == Message.MessageType.IM_200_OK_RECV) {
                                iSipProvider.onGroupMembersAdded(message);
                            }
                            message.isSuccessful = true;
                        }
                        break;
                    } else if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE) {
                        if (!message.isSuccessful) {
                            if (type == Message.MessageType.IM_200_OK_RECV) {
                                iSipProvider.onGroupMembersRemoved(message);
                            }
                            message.isSuccessful = true;
                        }
                        break;
                    } else if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_QUERY) {
                        if (type == Message.MessageType.IM_200_OK_RECV) {
                            headerBuffer.reset();
                            // getStrUptoSlashR keeps the header name, so forward(16) skips the 16
                            // characters of "X-GroupCreator: " before comparing with our user
                            // name.
                            if (byteMessage.getStrUptoSlashR("X-GroupCreator: ", headerBuffer, 150)) {
                                headerBuffer.forward(16);
                                if (headerBuffer.toString().equals(iSipProvider.getUserName())) {
                                    isGroupCreator = true;
                                }
                            }
                            iSipProvider.onGroupInfoUpdated(message.getCallID(), message.getGroupId(), groupSubject, groupMembers, isGroupCreator);
                        }
                        message.isSuccessful = true;
                        break;
                    }
                    // Delivery status is reported only the first time: after this the entry is
                    // IM_ACK_SEND, so a repeated 200 or 404 skips the report but re-queues the
                    // ACK.
                    if (message.msgType != Message.MessageType.IM_ACK_SEND)
                        iSipProvider.setMessageDeliveryStatue(message.getCallID().toString(),
                                type == Message.MessageType.IM_200_OK_RECV ? (short) 200 : (short) 404, message.getGroupId().length() != 0 ? true : false);
                    // Turned into an unsent ACK entry so the processor thread answers the final
                    // response.
                    message.setMsgType(Message.MessageType.IM_ACK_SEND);
                    message.isSuccessful = false;
                    pushInToMessageQueue(message);
                    Log.i("tomas", "tomas noob got " + type + " for " + message.getMsgContent() + " caller id " + message.getCallID());
                    break;

                // An ACK for an unknown Call-ID returns null; a known one just closes the exchange
                // by marking it done.
                case IM_ACK_RECV:
                    message.isSuccessful = true;
                    if (exists) {
                        Log.i("tomas", "tomas noob got ack for " + message.getMsgContent() + " caller id " + message.getCallID());
                    } else {
                        return null;
                    }
                    break;

                // Group invitations are queued as unsent so a reply is sent; a leave notice is
                // reported as such, and a first-seen Call-ID creates the group under the name
                // "Group" when no subject came.
                case IM_GROUP_SUBSCRIBE_RECV:
                    message.isSuccessful = false;
                    pushInToMessageQueue(message);
                    if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_LEAVE) {
                        iSipProvider.onGroupLeft(message);
                    } else if (!exists) {
                        String grpName = message.getGroupName().length() == 0 ? "Group" : message.getGroupName();
                        iSipProvider.onGroupCreated(message.getFromUser(), message.getCallID(), message.getGroupId(), grpName, message.getGroupMembers(), 0);
                    }
                    break;

                // Group updates are only queued for the processor thread to answer.
                case IM_GROUP_UPDATE_RECV:
                    message.isSuccessful = false;
                    pushInToMessageQueue(message);
                    String resVal = byteMessage.toString();
                    break;


            }
            startMessageProcessor();
            return message;
        }
    }

    private void pushInToMessageQueue2(Message msg) {
        int msg_exists = checkMsgExistsInMessageQueue(msg.getCallID());
        if (msg_exists != -1) {
            messageQueue.remove(msg_exists);
            msgCount--;
        }
        if (msgCount >= MESSAGE_QUEUE_SIZE) { // Message queue is full, So we need to delete some sent message.
            for (int i = 0; i < messageQueue.size(); ++i) {
                if (messageQueue.get(i).isSuccessful) { // Check if message is sent or not
                    messageQueue.remove(i); // It's sent message. We can delete it !
                    --msgCount;
                    break;
                }
            }
            ++msgCount;
            MESSAGE_QUEUE_SIZE = msgCount;
            messageQueue.add(msg);  // At last add some new element
        } else {
            ++msgCount;
            messageQueue.add(msg);
        }
        saveMessageQueueToFile();
        this.interrupt();
        Log.i("tomas", "bal sal queue size " + MESSAGE_QUEUE_SIZE + " crnt size " + msgCount + " exists " + msg_exists);

    }

    /**
     * Synchronized so concurrent pushes cannot interleave the remove and add steps. An entry with
     * the same Call-ID is replaced, not duplicated. When full, finished entries are dropped from
     * the front until fewer than 100 remain; unsent entries are never dropped, so the queue grows
     * past capacity when nothing is finished.
     */
    private synchronized void pushInToMessageQueue(Message msg) {
        int msg_exists = checkMsgExistsInMessageQueue(msg.getCallID());
        if (msg_exists != -1) {
            messageQueue.remove(msg_exists);
            msgCount--;
        }
        // Example: capacity 100, count 100, three finished entries: the first is removed, the
        // count is 99, the loop stops, capacity becomes 99, and after the add both are 100. With
        // no finished entries capacity stays 100 and the add raises it to 101.
        if (msgCount >= MESSAGE_QUEUE_SIZE) { // Message queue is full, So we need to delete some sent message.
            for (int i = 0; i < messageQueue.size(); ++i) {
                if (messageQueue.get(i).isSuccessful) { // Check if message is sent or not
                    messageQueue.remove(i); // It's sent message. We can delete it !
                    --msgCount;
                    // Steps back so the entry that slid into the removed slot is checked too.
                    --i;
                    if (msgCount < STANDARD_MESSAGE_QUEUE_SIZE)
                        break;
                }
            }
            MESSAGE_QUEUE_SIZE = msgCount;
        }
        ++msgCount;
        messageQueue.add(msg);
        if (msgCount > MESSAGE_QUEUE_SIZE) {
            MESSAGE_QUEUE_SIZE = msgCount;
        }
        // Saved before waking the thread, so an entry survives a restart even if it is never sent.
        saveMessageQueueToFile();
        // Wakes the processor from its idle or 160 ms sleep so the new entry is sent at once;
        // interrupting a thread not yet started has no effect.
        this.interrupt();
        Log.i("tomas", "bal sal queue size " + MESSAGE_QUEUE_SIZE + " crnt size " + msgCount + " exists " + msg_exists);
    }

    /**
     * Builds one Message per part of the split text; all parts share one timestamp and the same
     * recipient, and for groups the recipient string is also the group ID.
     */
    private List<Message> createNewMsgStuctForUiMsg(String UI, String msgContent, long sentTime, boolean isGroup) {
        List<String> msg_part_list = splitMessage(msgContent);
        List<Message> messageList = new ArrayList<Message>();
        long timeStamp = System.currentTimeMillis();
        Message message;
        int partno = 0;
        String lastCallId = null;
        for (String s : msg_part_list) {
            message = new Message();
            // generateCallID has millisecond resolution, so two parts built in the same
            // millisecond would get equal IDs; each part is regenerated until it differs from the
            // previous part's ID.
            String partCallId = generateCallID(iSipProvider.getUserName());
            while (partCallId.equals(lastCallId))
                partCallId = generateCallID(iSipProvider.getUserName());
            lastCallId = partCallId;
            message.setCallID(partCallId);
            message.setFromUser(iSipProvider.getUserName());
            ByteArray mba = new ByteArray();
            mba.append("111");
            iSipProvider.add3RandomDigit(mba);
            message.setFromTag(mba.toString());
            message.setMsgContent(s);
            message.setMsgStatus(Message.MessageStatus.IM_SEND_TRYING);
            message.setMsgType(Message.MessageType.IM_SEND);
            message.setSequenceNumber(++msgSequenceNumber);
            message.setTimeStamp(timeStamp);
            message.setToTag(iSipProvider.getToTag());
            message.setUser(UI);
            if (isGroup) {
                message.setGroupId(UI);
            }
            mba = new ByteArray();
            mba.append("z9hG4bK21584");
            iSipProvider.add3RandomDigit(mba);
            message.setBranch(mba.toString());
            // Parts are labelled "k/n", for example 900 characters give "1/3", "2/3" and "3/3"; a
            // single part is not marked multipart.
            if (msg_part_list.size() > 1) {
                message.multiPart = true;
                message.multiPartNumber = ++partno + "/" + msg_part_list.size();
            }
            messageList.add(message);
        }

        return messageList;
    }

    /**
     * Like a UI part but with group fields set, and status and type left at the Message defaults
     * when null is passed.
     */
    private Message createNewMsgStuctForGroupRelatedMessage(String groupID, String groupName, String destination, String groupMembers, Message.MessageType type, Message.MessageStatus status, int seqno) {

        Message smsObj = new Message();
        smsObj.setCallID(generateCallID(iSipProvider.getUserName()));
        smsObj.setFromUser(iSipProvider.getUserName());
        ByteArray mba = new ByteArray();
        mba.append("111");
        iSipProvider.add3RandomDigit(mba);
        smsObj.setFromTag(mba.toString());
        if (status != null)
            smsObj.setMsgStatus(status);
        if (type != null)
            smsObj.setMsgType(type);
        smsObj.setSequenceNumber(seqno);
        smsObj.setTimeStamp(System.currentTimeMillis());
        smsObj.setToTag(iSipProvider.getToTag());
        smsObj.setUser(destination);
        smsObj.setGroupId(groupID);
        smsObj.setGroupName(groupName);
        smsObj.setGroupMembers(groupMembers);

        mba = new ByteArray();
        mba.append("z9hG4bK21584");
        iSipProvider.add3RandomDigit(mba);
        smsObj.setBranch(mba.toString());
        return smsObj;
    }

    /**
     * Cuts text into MAX_MSG_SIZE pieces: length 900 gives (900 + 424) / 425 = 3 parts covering 0
     * to 425, 425 to 850 and 850 to 900. An empty string gives an empty list.
     */
    private static List<String> splitMessage(String msg) {
        int partCount = (msg.length() + MAX_MSG_SIZE - 1) / MAX_MSG_SIZE; // ceiling(a / b) = (a + b - 1) / b
        List<String> partList = new ArrayList<String>(partCount);
        for (int i = 0; i < msg.length(); i += MAX_MSG_SIZE) {
            partList.add(msg.substring(i, Math.min(msg.length(), i + MAX_MSG_SIZE)));
        }
        return partList;
    }

    /**
     * Returns the queued message with this Call-ID if there is one, updating only its group ID
     * when one came; otherwise builds a new unqueued Message from the parsed headers.
     */
    private Message createNewMsgStructForRecvThread(String fullMessage, String from, String to, String fromTag, String toTag, String branch, String callID, String msgContent, long timestamp, int CSeqNumber, Message.MessageType type, Message.MessageStatus status, String groupID, String groupName, String groupMembers) {

        ArrayList<Message> messageQueue_snapshot = new ArrayList<Message>(messageQueue);
        for (Message msg : messageQueue_snapshot) {
            // The first match in queue order wins; pushInToMessageQueue keeps at most one entry
            // per Call-ID.
            if (msg.getCallID().equals(callID)) {
                if (groupID.length() != 0) msg.setGroupId(groupID);
                return msg;
            }
        }
        Message msg = new Message();
        msg.setCallID(callID);
        msg.setFromUser(from);
        msg.setFromTag(fromTag);
        msg.setMsgContent(msgContent);
        msg.setSequenceNumber(CSeqNumber);
        msg.setTimeStamp(timestamp);
        msg.setToTag(toTag);
        msg.setMsgType(type);
        msg.setBranch(branch);
        msg.setUser(to);
        if (groupID.length() != 0)
            msg.setGroupId(groupID);
        if (groupName.length() != 0)
            msg.setGroupName(groupName);
        msg.setGroupMembers(groupMembers);
        if (status != null) msg.setMsgStatus(status);
        return msg;
    }

    /**
     * Linear scan returning the first index whose Call-ID matches, or -1 when none does.
     */
    private int checkMsgExistsInMessageQueue(String callID) {
        for (int i = 0; i < messageQueue.size(); ++i) {
            if (messageQueue.get(i).getCallID().equals(callID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Current milliseconds followed by the given string, so IDs from one sender differ only when
     * made in different milliseconds.
     */
    public static String generateCallID(String ip) {
        return Long.toString(System.currentTimeMillis()) + ip;
    }

    /**
     * Requests are classified by start line first; responses need both the status code and
     * "MESSAGE" in the text, and anything else is INVALID.
     */
    private Message.MessageType getReceivedMessageType(String start, String bodyMessage, int inputcase) {
        if (start.startsWith("MESSAGE")) {
            return Message.MessageType.IM_RECEIVE;
        } else if (start.startsWith("ACK")) {
            return Message.MessageType.IM_ACK_RECV;
        } else if (inputcase == 100 && bodyMessage.contains("MESSAGE")) {
            return Message.MessageType.IM_100_TRYING;
        } else if (inputcase == 200 && bodyMessage.contains("MESSAGE")) {
            return Message.MessageType.IM_200_OK_RECV;
        } else if (inputcase == 404 && bodyMessage.contains("MESSAGE")) {
            return Message.MessageType.IM_404_NOT_FOUND;
        } else {
            return Message.MessageType.INVALID;
        }

    }

    /**
     * Send loop: each pass works on a copy of the queue, newest entry first, sending every
     * unfinished entry. Entries left unfinished are sent again on the next pass, 160 ms later;
     * when a pass finds none it sleeps until a push or stop interrupts it.
     */
    @Override
    public void run() {
        running = true;
        boolean idleFlag = true;
        while (running) {
            // The copy lets pushes from other threads change the queue while this pass runs.
            ArrayList<Message> messageQueue_snapshot = new ArrayList<Message>(messageQueue);
            Log.i("tomas", "tomas pro p");
            for (int i = messageQueue_snapshot.size() - 1; i >= 0; --i) {
                // While SIPProvider.publishFlag is false, each entry waits one second before being
                // handled.
                if (!SIPProvider.publishFlag) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // a push woke this wait instead of the idle sleep: pass again soon
                        idleFlag = false;
                    }
                }
                Message msg = messageQueue_snapshot.get(i);
                // Finished entries are skipped; any unfinished one marks this pass as busy.
                if (msg.isSuccessful) {
                    continue;
                }
                idleFlag = false;
                Log.i("tomas", "tomas pro processesing " + msg.msgType + " for " + msg.getMsgContent() + " caller id " + msg.getCallID());
                // Every unfinished entry is sent once here; some types below send a second time,
                // and some are marked finished after this single pass.
                iSipProvider.prepareAndSendMessage(msg);
                // the cases are ordinals of Message.MessageType
                switch (msg.msgType.ordinal()) {

                    // These types get a second send and stay unfinished, so they repeat every
                    // pass.
                    case 2:
                        iSipProvider.prepareAndSendMessage(msg);
                        Log.i("tomas", "tomas noob sending ok for " + msg.getMsgContent() + " caller id " + msg.getCallID());
                        break;

                    // Sent once, then finished.
                    case 10:
                        Log.i("tomas", "tomas noob sending ok for " + msg.getMsgContent() + " caller id " + msg.getCallID());
                        msg.isSuccessful = true;
                        break;

                    // Sent twice; on the first pass group update callbacks run for the local
                    // change, then the entry is finished so they run only once.
                    case 12:
                        iSipProvider.prepareAndSendMessage(msg);
                        if (!msg.isSuccessful && msg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
                            iSipProvider.onGroupNameUpdated(msg);
                        }
                        if (!msg.isSuccessful && msg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD) {
                            iSipProvider.onGroupMembersAdded(msg);
                        } else if (!msg.isSuccessful && msg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE) {
                            iSipProvider.onGroupMembersRemoved(msg);
                            Log.i("tomas", "tomas noob was here " + msg.getCallID());
                        }
                        Log.i("tomas", "tomas noob sending ack for " + msg.getMsgContent() + " caller id " + msg.getCallID());
                        msg.isSuccessful = true;
                        break;

                    // These types stay unfinished and keep being resent until a received response
                    // sets isSuccessful.
                    case 1:
                        Log.i("tomas", "tomas noob sending " + msg.getMsgContent() + " caller id " + msg.getCallID());
                        break;

                    case 7:
                        Log.i("tomas", "tomas noob sending ack for " + msg.getMsgContent() + " caller id " + msg.getCallID());
                        msg.isSuccessful = true;
                        break;

                    case 9:
                        Log.i("tomas", "tomas noob sending " + msg.getMsgContent() + " caller id " + msg.getCallID());
                        break;

                    case 11:
                        Log.i("tomas", "tomas noob sending ack for " + msg.getMsgContent() + " caller id " + msg.getCallID());
                        break;

                    default:
                        break;
                }
            }
            try {
                // Integer.MAX_VALUE ms is about 24.8 days, so an idle thread effectively waits for
                // an interrupt.
                if (idleFlag)
                    sleep(Integer.MAX_VALUE);
                else {
                    idleFlag = true;
                    sleep(160);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A Thread can be started only once, so the NEW-state check stops a second start; once
     * stopped, this processor is never restarted here.
     */
    public synchronized void startMessageProcessor() {
        if (!running && !isAlive() && getState() == Thread.State.NEW) {
            running = true;
            this.start();
            Log.i("tomas", "tomas here startMessageProcessor");
        }
    }

    /**
     * Clears the flag, interrupts any sleep so the loop sees it, waits for the thread to end, then
     * saves the queue. Must not be called from the processor thread itself, since join would wait
     * on itself.
     */
    public synchronized void stopMessageProcessor() {
        if (running) {
            running = false;
            this.interrupt();
            try {
                this.join();
            } catch (InterruptedException e) {

            }
            saveMessageQueueToFile();
            Log.i("tomas", "tomas here stopMessageProcessor");
        }
    }
}
