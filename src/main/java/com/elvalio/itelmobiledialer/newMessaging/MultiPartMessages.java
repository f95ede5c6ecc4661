/*
 * Buffers the parts of multi-part messages under a Long reference and joins them in sequence
 * order. Callers add parts with put, read the joined text or the call id, and call checkCompletion
 * to drop a reference once its part count reaches the expected total.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.MyMultiMap;

import java.util.Collections;
import java.util.List;

public class MultiPartMessages {
    private MyMultiMap<Long, MyMessage> map;

    public MultiPartMessages() {
        map = new MyMultiMap<>();
    }

    public void put(Long ref, int seq, String msg, String callId) {
        MyMessage message = new MyMessage(seq, msg, callId);
        map.put(ref, message);
    }

    public boolean isAvailable(Long ref) {
        return map.containsKey(ref);
    }

    public String getMessage(Long ref) {
        List<MyMessage> list = map.get(ref);
        // Parts can arrive out of order, so the list is sorted by index first. For example, parts
        // stored with indexes 2 then 1 join as part 1 text followed by part 2 text.
        Collections.sort(list);

        StringBuilder builder = new StringBuilder();
        for (MyMessage item : list)
            builder.append(item.text);
        return builder.toString();
    }

    public String getCallId(String defCallId, long ref) {
        List<MyMessage> list = map.get(ref);
        if (list == null || list.size() == 0)
            return defCallId;
        // The first stored part's call id stands for the whole message. defCallId is used when
        // nothing is held for ref.
        return list.get(0).callId;
    }

    public void checkCompletion(Long ref, int maxSeq) {
        List<MyMessage> list = map.get(ref);
        // Completion is judged by count alone. With maxSeq 3, the entry is dropped after any three
        // parts, whatever their indexes.
        if (list.size() == maxSeq)
            map.remove(ref);
    }

    private class MyMessage implements Comparable<MyMessage> {
        int index;
        String text;
        String callId;

        MyMessage(int index, String text, String callId) {
            this.index = index;
            this.text = text;
            this.callId = callId;
        }

        @Override
        public int compareTo(MyMessage ob) {
            return index - ob.index;
        }
    }
}
