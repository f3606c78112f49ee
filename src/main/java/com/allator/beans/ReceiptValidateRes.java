/*
 * Holds the date, time, sum and candidate shops read from a receipt. Every field has a setter, so
 * the user's edits can be written back. The object travels as a Parcelable: writeToParcel and the
 * Parcel constructor handle the three strings and then the shop list in the same order. ShortPlace
 * is the Parcelable element of that list.
 */
package com.allator.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Fields recognised on a receipt; the user may clear them before confirming.
 */
public class ReceiptValidateRes implements Parcelable {
    private String date;
    private String time;
    private String summ;
    /**
     * Declared as an ArrayList rather than a List because createTypedArrayList returns one, and
     * the getter and setter pass it through unchanged.
     */
    private ArrayList<ShortPlace> shop;

    public ReceiptValidateRes() {
    }

    /**
     * Reads in write order. createTypedArrayList pairs with writeTypedList and returns null when a
     * null list was written.
     */
    protected ReceiptValidateRes(Parcel in) {
        date = in.readString();
        time = in.readString();
        summ = in.readString();
        shop = in.createTypedArrayList(ShortPlace.CREATOR);
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSumm() {
        return summ;
    }

    public void setSumm(String summ) {
        this.summ = summ;
    }

    public ArrayList<ShortPlace> getShop() {
        return shop;
    }

    /**
     * Stores the given list itself; a null list and an empty list both survive parceling as they
     * were written.
     */
    public void setShop(ArrayList<ShortPlace> shop) {
        this.shop = shop;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(summ);
        dest.writeTypedList(shop);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReceiptValidateRes> CREATOR = new Creator<ReceiptValidateRes>() {
        @Override
        public ReceiptValidateRes createFromParcel(Parcel in) {
            return new ReceiptValidateRes(in);
        }

        @Override
        public ReceiptValidateRes[] newArray(int size) {
            return new ReceiptValidateRes[size];
        }
    };

    /**
     * A shop the receipt may come from.
     */
    public static class ShortPlace implements Parcelable {
        /**
         * The id is written and read together with the title, but no getter exposes it.
         */
        private int id;
        private String title;

        public ShortPlace() {
        }

        /**
         * Reads the id before the title, in the order writeToParcel writes them.
         */
        protected ShortPlace(Parcel in) {
            id = in.readInt();
            title = in.readString();
        }

        public String getTitle() {
            return title;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(title);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ShortPlace> CREATOR = new Creator<ShortPlace>() {
            @Override
            public ShortPlace createFromParcel(Parcel in) {
                return new ShortPlace(in);
            }

            @Override
            public ShortPlace[] newArray(int size) {
                return new ShortPlace[size];
            }
        };
    }
}
