/*
 * Holds one SMS message's fields, which TextPacket carries as its Gson-encoded payload. The id,
 * thread id, date and seen flag are fixed at construction; the other fields have setters. The
 * attachment status starts as a has-attachment flag and can later take any status value. Two
 * comparators order lists of messages and treat drafts apart from the rest.
 */
package com.fenlaria.smscomm;

import java.util.Comparator;

public class TextMessage {

	/**
	 * Type codes stored in mType; the comparators single out only MESSAGE_TYPE_DRAFT.
	 */
	public static final int MESSAGE_TYPE_NONE = 0;
	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int MESSAGE_TYPE_SENT = 2;
	public static final int MESSAGE_TYPE_DRAFT = 3;
	public static final int MESSAGE_TYPE_OUTBOX = 4;
	public static final int MESSAGE_TYPE_FAILED = 5;
	public static final int MESSAGE_TYPE_QUEUED = 6;
	public static final int MESSAGE_TYPE_INVALID = -1;


	/**
	 * Values for mAttachmentStatus; getHasAttachment treats any nonzero one as
	 * MESSAGE_HAS_ATTACHMENT.
	 */
	public static final int MESSAGE_HAS_ATTACHMENT = 1;
	public static final int MESSAGE_ATTACHMENT_DOWNLOADING = 3;
	public static final int MESSAGE_ATTACHMENT_FAILED = 5;
	public static final int MESSAGE_ATTACHMENT_READY = 9;

	/** Unique message id. */
	private final int mId;
	/** Unique thread id. */
	private final long mThreadId;
	/** Thread's address */
	private String mThreadAddress;
	/** Message sender address */
	private String mSender;
	/** Message text */
	private String mText;	
	/** Message date */
	private final long mDate;

	/** Message type */
	private int mType;
	
	private int mRead;
	
	/** Flags message as having been seen. */
	private final int mSeen;
    
    /** Indicates message has an attachment and that it is either downloading or failed to download */
	private int mAttachmentStatus;
    
    /** Encoded attachment */
    private byte[] mAttachment;
    
    /** Indicates attachment is a thumbnail */
    private boolean mIsThumbnail;

	public TextMessage(int id, long threadId, String threadAddress, String sender, String text, long date, int type, int read, int seen, int hasAttachment, byte[] attachment, boolean isThumbnail){
		mId = id;
		mThreadId = threadId;
		mThreadAddress = threadAddress;
		mSender = sender;
		mText = text;
		mDate = date;
		mType = type;
		mRead = read;
		mSeen = seen;
		// Any nonzero hasAttachment, such as 7, is stored as MESSAGE_HAS_ATTACHMENT, so a new
		// message starts at 0 or 1; other statuses come only through setAttachmentStatus.
		mAttachmentStatus = (hasAttachment != 0) ? MESSAGE_HAS_ATTACHMENT : 0;
		mAttachment = attachment;
		mIsThumbnail = isThumbnail;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Public Methods
	/////////////////////////////////////////////////////////////////////////////

	public int getId(){
		return mId;
	}

	public long getThreadId(){
		return mThreadId;
	}

	public String getThreadAddress(){
		return mThreadAddress;
	}

	public String getSender(){
		return mSender;
	}

	public String getText(){
		return mText;
	}

	public long getDate(){
		return mDate;
	}
	
	public int getSeen(){
		return mSeen;
	}
    
    public int getRead(){
        return mRead;
    }

	public int getType(){
		return mType;
	}

	/**
	 * Reduces every status to a flag: MESSAGE_ATTACHMENT_DOWNLOADING (3) and
	 * MESSAGE_ATTACHMENT_READY (9) both give 1, and only 0 gives 0.
	 */
	public int getHasAttachment(){
		return (mAttachmentStatus != 0) ? MESSAGE_HAS_ATTACHMENT : 0;
	}
    
    public int getAttachmentStatus(){
        return mAttachmentStatus;
    }

	public final byte[] getAttachment(){
		return mAttachment;
	}

	public boolean isThumbnail(){
		return mIsThumbnail;
	}

	public void setThreadAddress(String address){
		mThreadAddress = address;
	}

	public void setSender(String address){
		mSender = address;
	}

	public void setText(String text){
		mText = text;
	}

	public void setType(int type){
		mType = type;
	}
    
    public void setRead(int read){
        mRead = read;
    }

	public void setAttachmentStatus(int attachmentStatus){
		mAttachmentStatus = attachmentStatus;
	}

	public void setAttachment(byte[] attachment){
		mAttachment = attachment;
	}

	public void setIsThumbnail(boolean isThumbnail){
		mIsThumbnail = isThumbnail;
	}

	/**
	 * When exactly one of the two messages is a draft, the draft compares greater and sorts after
	 * the other; two drafts or two non-drafts are ordered by Util.compareDates on their dates.
	 */
	public static final Comparator<TextMessage> getComparator() {
		return new Comparator<TextMessage>(){

			@Override
			public int compare(TextMessage object1, TextMessage object2) {
				// Example: draft against inbox gives 1 and inbox against draft gives -1, whatever
				// their dates.
				return ((object1.getType() == MESSAGE_TYPE_DRAFT) || (object2.getType() == MESSAGE_TYPE_DRAFT)) && 
						(object1.getType() != object2.getType()) ? 
								(object1.getType() == MESSAGE_TYPE_DRAFT ? 1 : -1 ) : 
									Util.compareDates(object1.getDate(), object2.getDate());}
		}; 
	}

	/**
	 * Mirror of getComparator: with exactly one draft, the draft sorts first, and otherwise the
	 * dates go to Util.compareDates in swapped order.
	 */
	public static final Comparator<TextMessage> getReverseComparator() {
		return new Comparator<TextMessage>(){
			@Override
			public int compare(TextMessage object1, TextMessage object2) {
				int result = ((object2.getType() == MESSAGE_TYPE_DRAFT) || (object1.getType() == MESSAGE_TYPE_DRAFT)) && 
						(object1.getType() != object2.getType()) ?
								(object2.getType() == MESSAGE_TYPE_DRAFT ? 1 : -1) :
									Util.compareDates(object2.getDate(), object1.getDate());
				return result;
			}};
	}
}
