/*
 * Contact packet holding a name, an address and an optional picture, with a readable label and a
 * JSON decoder. The picture is checked against maxPictureSize when a packet is built.
 */
package com.fenlaria.smscomm;

import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

public class ContactPacket extends Packet {
    private static final String TAG = "ContactPacket";

    private String mName;
    private String mAddress;
    private byte[] mPicture;
    /**
     * Gson calls this no-argument constructor when decoding, which sets the command type; the
     * picture size check in the public constructor is not applied to decoded packets.
     */
    private ContactPacket() {
        super(SmsComm.COMMAND_CONTACT);
    }

    public ContactPacket(String name, String address, byte[] picture) {
        super(SmsComm.COMMAND_CONTACT);
        mName = name;
        mAddress = address;

        // An oversized picture is dropped; the name and address are still sent.
        if ((picture == null) || (picture.length > maxPictureSize())) {
            mPicture = null;
        }
        else {
            mPicture = picture;
        }
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public byte[] getPicture() {
        return mPicture;
    }

    public static int maxPictureSize() {
        return MAX_BYTEARRAY_SIZE;
    }

    public String getReadableContact() {
        // Falls back to the address formatted as a phone number only when there is no name.
        return (mName != null) ? mName : PhoneNumberUtils.formatNumber(mAddress);
    }

    /**
     * The caller's id is applied after parsing; malformed JSON is logged and null is returned.
     */
    public static ContactPacket decodeMessage(int id, String message) {
        ContactPacket contact;
        try {
            contact = gson().fromJson(message, ContactPacket.class);
            if (contact != null)
                contact.setId(id);
        }
        catch (JsonSyntaxException e) {
            Log.d(TAG, e.getMessage());
            contact = null;
        }
        return contact;
    }
}
