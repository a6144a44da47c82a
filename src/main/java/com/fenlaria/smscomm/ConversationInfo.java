package com.fenlaria.smscomm;

import java.util.Comparator;

/**
 * Summary of one conversation, with its id, address, latest text, date, type, read state, and
 * message count, plus whole-value comparison, copying, and date ordering.
 */
public class ConversationInfo {
    private long mId;
    private String mAddress;
    private String mText;
    private long mDate;
    private int mType;
    private int mRead;
    private int mMessageCount;

    public ConversationInfo(long id, String address, String text, long date, int type, int read,
            int messageCount) {
        mId = id;
        mAddress = address;
        mText = text;
        mDate = date;
        mType = type;
        mRead = read;
        mMessageCount = messageCount;
    }

    /**
     * Compares all seven fields; mAddress and mText on this side must be non-null, since equals is
     * called on them.
     */
    public boolean isEqual(ConversationInfo c) {
        return (mId == c.getId()) && (mAddress.equals(c.getAddress())) && (mText.equals(c.getText()))
                && (mDate == c.getDate()) && (mType == c.getType()) && (mRead == c.getRead())
                && (mMessageCount == c.getMessageCount());
    }

    public long getId() {
        return mId;
    }

    public String getAddress() { return mAddress; }

    public String getText() {
        return mText;
    }

    public long getDate() {
        return mDate;
    }

    public int getRead() {
        return mRead;
    }

    public int getType() {
        return mType;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    /**
     * Overwrites every field from c, so this object can be updated in place; the strings are
     * shared with c, not copied.
     */
    public void set(ConversationInfo c) {
        mId = c.getId();
        mAddress = c.getAddress();
        mText = c.getText();
        mDate = c.getDate();
        mRead = c.getRead();
        mType = c.getType();
        mMessageCount = c.getMessageCount();
    }

    /**
     * Builds a new comparator on each call. The dates are passed in reverse order (second, first),
     * so the ordering is the reverse of what Util.compareDates gives for (first, second).
     */
    public static final Comparator<ConversationInfo> getComparator() {

        return new Comparator<ConversationInfo>() {
            @Override
            public int compare(ConversationInfo object1, ConversationInfo object2) {
                return Util.compareDates(object2.getDate(), object1.getDate());
            }
        };
    }
}
