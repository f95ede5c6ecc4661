package com.elvalio.itelmobiledialer.databaseentry;

/**
 * A row of the messages / group_messages tables and an entry of MessageThread's resend map.
 * type: 0 sent, 1 received, 2 system; status 1 = read; delivery_status: -1 queued, 100 trying,
 * 200 delivered, 404 failed, 1000 file still being received.
 */
public class MessageEntry {
	/** How long a resent message waits for its reply before MessageThread sends it again. */
	private static final long PENDING_PERIOD = 30 * 1000;

	public String number;
	public long time;
	public int status;
	public String content;
	public int type;
	public String callerId;
	public short delivery_status;
	public String groupId = "";
	public boolean isGroup;

	private long pendingSince = 0;

	public boolean isPending() {
		return pendingSince != 0;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() - pendingSince > PENDING_PERIOD;
	}

	public void setPending() {
		pendingSince = System.currentTimeMillis();
	}
}
