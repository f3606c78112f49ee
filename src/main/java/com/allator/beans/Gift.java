/*
 * Carries the prize of the lucky button as a Parcelable, so it can travel in an Intent or Bundle.
 * writeToParcel and the Parcel constructor handle the five fields in the same order, and CREATOR
 * lets Android rebuild the object. transactionNum is the only field with a setter.
 */
package com.allator.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Prize of the lucky button. transactionNum is copied from the top level of the answer.
 */
public class Gift implements Parcelable {
    private int transactionId;
    private int transactionNum;
    private int bonusId;
    private String title;
    private String image;

    public Gift() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: three ints, then two
     * strings. Changing one side without the other shifts every later value.
     */
    protected Gift(Parcel in) {
        transactionId = in.readInt();
        transactionNum = in.readInt();
        bonusId = in.readInt();
        title = in.readString();
        image = in.readString();
    }

    public int getTransactionId() {
        return transactionId;
    }

    public int getTransactionNum() {
        return transactionNum;
    }

    public void setTransactionNum(int transactionNum) {
        this.transactionNum = transactionNum;
    }

    public int getBonusId() {
        return bonusId;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(transactionId);
        dest.writeInt(transactionNum);
        dest.writeInt(bonusId);
        dest.writeString(title);
        dest.writeString(image);
    }

    /**
     * The object holds no file descriptors, so this returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this static field up by the name CREATOR to unmarshal a Gift; newArray only
     * allocates an empty array.
     */
    public static final Creator<Gift> CREATOR = new Creator<Gift>() {
        @Override
        public Gift createFromParcel(Parcel in) {
            return new Gift(in);
        }

        @Override
        public Gift[] newArray(int size) {
            return new Gift[size];
        }
    };
}
