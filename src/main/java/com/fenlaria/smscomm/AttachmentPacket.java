/*
 * One numbered piece of an attachment belonging to a message in a thread, with a flag that marks
 * thumbnail data. An attachment is sent as parts parts, each no larger than maxPartSize, and every
 * piece carries the thread id, message id, and its own part index.
 */
package com.fenlaria.smscomm;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

public class AttachmentPacket extends Packet {
    private static final String TAG = "AttachmentPacket";

    private long mThreadId;
    private int mMessageId;
    private int mPart;
    private int mParts;
    private boolean mIsThumbnail;
    private byte[] mBuffer;

    /**
     * Used by Gson when decoding, since Gson prefers a no-argument constructor, so decoded pieces
     * get their command type.
     */
    private AttachmentPacket() {
        super(SmsComm.COMMAND_ATTACHMENT);
    }

    /**
     * No size check is made on buffer here; callers split data using maxPartSize.
     */
    public AttachmentPacket(long threadId, int messageId, int part, int parts, boolean isThumbnail,
            byte[] buffer) {
        super(SmsComm.COMMAND_ATTACHMENT);
        mThreadId = threadId;
        mMessageId = messageId;
        mPart = part;
        mParts = parts;
        mIsThumbnail = isThumbnail;
        mBuffer = buffer;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public int getMessageId() {
        return mMessageId;
    }

    public int getPart() {
        return mPart;
    }

    public int getParts() {
        return mParts;
    }

    public boolean isThumbnail() {
        return mIsThumbnail;
    }

    /**
     * Returns the stored array itself, so changes to it are seen by the packet.
     */
    public final byte[] getBuffer() {
        return mBuffer;
    }

    /**
     * Same limit that ContactPacket.maxPictureSize reports.
     */
    public static int maxPartSize() {
        return MAX_BYTEARRAY_SIZE;
    }

    /**
     * Sets the caller's id on the decoded piece; malformed JSON is logged and gives null.
     */
    public static AttachmentPacket decodeMessage(int id, String message) {
        AttachmentPacket attachment;
        try {
            attachment = gson().fromJson(message, AttachmentPacket.class);
            if (attachment != null)
                attachment.setId(id);
        }
        catch (JsonSyntaxException e) {
            Log.d(TAG, e.getMessage());
            attachment = null;
        }
        return attachment;
    }
}
