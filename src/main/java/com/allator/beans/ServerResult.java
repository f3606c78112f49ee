/*
 * Holds the server's answer to a gift request or activation and can be passed between Android
 * components as a Parcelable. The parcel constructor and writeToParcel handle result, activated
 * and transactionNum in the same order, because a Parcel is read back by position. message is left
 * out of both.
 */
package com.allator.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer to a gift request or activation; message is the server's reason for a result 0.
 */
public class ServerResult implements Parcelable {
    private int result;
    private int activated;
    private String transactionNum;
    private String message;

    public ServerResult() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote: two ints, then the string.
     */
    protected ServerResult(Parcel in) {
        result = in.readInt();
        activated = in.readInt();
        transactionNum = in.readString();
    }

    public int getResult() {
        return result;
    }

    public int getActivated() {
        return activated;
    }

    public String getTransactionNum() {
        return transactionNum;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(result);
        dest.writeInt(activated);
        dest.writeString(transactionNum);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild instances from a parcel and to size arrays of them.
     */
    public static final Creator<ServerResult> CREATOR = new Creator<ServerResult>() {
        @Override
        public ServerResult createFromParcel(Parcel in) {
            return new ServerResult(in);
        }

        @Override
        public ServerResult[] newArray(int size) {
            return new ServerResult[size];
        }
    };
}
