/*
 * Carries a receipt recognition result as a Parcelable that holds a nested ReceiptValidateRes.
 * writeToParcel and the Parcel constructor handle needConfirm, receiptId and data in the same
 * order, and CREATOR rebuilds the object.
 */
package com.allator.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of recognising a receipt photo: the fields found and whether the user must confirm them.
 */
public class RecWrapper implements Parcelable {
    private int needConfirm;
    private String receiptId;
    private ReceiptValidateRes data;

    public RecWrapper() {
    }

    protected RecWrapper(Parcel in) {
        needConfirm = in.readInt();
        receiptId = in.readString();
        // The class loader of ReceiptValidateRes is passed so that the nested object's class can
        // be found. A null data written by writeParcelable reads back as null.
        data = in.readParcelable(ReceiptValidateRes.class.getClassLoader());
    }

    public int getNeedConfirm() {
        return needConfirm;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public ReceiptValidateRes getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(needConfirm);
        dest.writeString(receiptId);
        dest.writeParcelable(data, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by the name CREATOR; newArray only allocates an empty array.
     */
    public static final Creator<RecWrapper> CREATOR = new Creator<RecWrapper>() {
        @Override
        public RecWrapper createFromParcel(Parcel in) {
            return new RecWrapper(in);
        }

        @Override
        public RecWrapper[] newArray(int size) {
            return new RecWrapper[size];
        }
    };
}
