/*
 * Holds the choices for a new messaging thread: recipient ids, subject, related job, partner id
 * and three audience flags. It is Parcelable so it can pass between Android components.
 * writeToParcel and the private Parcel constructor must write and read fields in the same order,
 * and CREATOR uses that constructor to rebuild instances.
 */
package com.drabelia.android.ui.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CreateThreadData implements Parcelable {
    public boolean messageToPartnerCustomer = false, messageToPartnerDispatcher = false, messageToDispatcher = false;
    public ArrayList<Long> messageRecipients;
    public String threadDataSubject;
    public Long threadDataAboutJob, messageToPartnerId;

    public CreateThreadData() {

    }

    /**
     * True when either partner flag is set; messageToDispatcher alone does not count.
     */
    public boolean includesPartner() {
        return messageToPartnerDispatcher || messageToPartnerCustomer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor exactly: recipients first as a Serializable,
        // then each boolean as one byte (1 or 0), then subject and the two Longs.
        dest.writeSerializable(this.messageRecipients);
        dest.writeByte(this.messageToPartnerCustomer ? (byte) 1 : (byte) 0);
        dest.writeByte(this.messageToPartnerDispatcher ? (byte) 1 : (byte) 0);
        dest.writeByte(this.messageToDispatcher ? (byte) 1 : (byte) 0);
        dest.writeString(this.threadDataSubject);
        // writeValue is used instead of writeLong so that a null Long comes back as null after the
        // round trip.
        dest.writeValue(this.threadDataAboutJob);
        dest.writeValue(this.messageToPartnerId);
    }

    private CreateThreadData(Parcel in) {
        // Unchecked cast that relies on writeToParcel having stored an ArrayList<Long> or null.
        this.messageRecipients = (ArrayList<Long>) in.readSerializable();
        this.messageToPartnerCustomer = in.readByte() != 0;
        this.messageToPartnerDispatcher = in.readByte() != 0;
        this.messageToDispatcher = in.readByte() != 0;
        this.threadDataSubject = in.readString();
        this.threadDataAboutJob = (Long) in.readValue(Long.class.getClassLoader());
        this.messageToPartnerId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Parcelable.Creator<CreateThreadData> CREATOR = new Parcelable.Creator<CreateThreadData>() {
        @Override
        public CreateThreadData createFromParcel(Parcel source) {
            return new CreateThreadData(source);
        }

        @Override
        public CreateThreadData[] newArray(int size) {
            return new CreateThreadData[size];
        }
    };
}
