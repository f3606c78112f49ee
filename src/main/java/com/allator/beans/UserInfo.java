/*
 * Persists the device's user as an ORMLite row keyed by device id and mirrors the session part of
 * it into public static fields. The setters change only the row, except setAppid. After changing
 * deviceId, guestId, userId, authKey or msisdn, setStaticFields must be called for the statics to
 * follow. The statics are plain fields that every thread shares without synchronization.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The local user of this device (one row per device id) and the account fields the server sends.
 * The static fields hold the current session; setStaticFields() copies the row into them.
 */
@DatabaseTable
public class UserInfo {
    /**
     * Session values read through static access; they are neither volatile nor synchronized, and
     * they hold their defaults (null, 0) until setStaticFields or setAppid runs.
     */
    public static String DEVICE_ID;
    public static int GUEST_ID;
    public static int USER_ID;
    /** null while the user is a guest */
    public static String AUTH_KEY;
    /** push token; the same value as appid */
    public static String APP_ID;
    public static long MSISDN;

    /**
     * deviceId is the primary key supplied by the caller, so createOrUpdateUserInfo overwrites the
     * row of the same device; set it before storing.
     */
    @DatabaseField(id = true)
    private String deviceId;
    @DatabaseField
    private String authKey;
    @DatabaseField
    private int userId;
    @DatabaseField
    private int guestId;
    @DatabaseField
    private long msisdn;
    /**
     * password has a setter but no getter; it is stored in the row as given.
     */
    @DatabaseField
    private String password;
    /**
     * registered is an int with a setter only; nothing here reads it back.
     */
    @DatabaseField
    private int registered;
    @DatabaseField
    private String appid;

    /**
     * The account fields from here on are stored with the row but are never copied to the statics.
     */
    @DatabaseField
    private String fullname;
    @DatabaseField
    private int gender;
    @DatabaseField
    private Date birthday;
    @DatabaseField
    private String email;
    @DatabaseField
    private String emailNew;
    @DatabaseField
    private int emailConfirm;
    @DatabaseField
    private String avatar;
    @DatabaseField
    private int balance;
    @DatabaseField
    private int bonusNew;
    @DatabaseField
    private int vtype;
    @DatabaseField
    private int convertBonusRub;

    /**
     * Copies all six session fields at once, overwriting whatever an earlier row set. Call it once
     * the row is complete, since later setters other than setAppid do not reach the statics.
     */
    public void setStaticFields() {
        DEVICE_ID = deviceId;
        GUEST_ID = guestId;
        USER_ID = userId;
        AUTH_KEY = authKey;
        APP_ID = appid;
        MSISDN = msisdn;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setGuestId(int guestId) {
        this.guestId = guestId;
    }

    public long getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(long msisdn) {
        this.msisdn = msisdn;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRegistered(int registered) {
        this.registered = registered;
    }

    public String getAppid() {
        return appid;
    }

    /**
     * Also sets APP_ID, the session copy of the same value.
     */
    public void setAppid(String appid) {
        this.appid = appid;
        APP_ID = appid;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailNew() {
        return emailNew;
    }

    public void setEmailNew(String emailNew) {
        this.emailNew = emailNew;
    }

    public int getEmailConfirm() {
        return emailConfirm;
    }

    public void setEmailConfirm(int emailConfirm) {
        this.emailConfirm = emailConfirm;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getBonusNew() {
        return bonusNew;
    }

    public void setBonusNew(int bonusNew) {
        this.bonusNew = bonusNew;
    }

    public int getVtype() {
        return vtype;
    }

    public void setVtype(int vtype) {
        this.vtype = vtype;
    }

    public int getConvertBonusRub() {
        return convertBonusRub;
    }

    public void setConvertBonusRub(int convertBonusRub) {
        this.convertBonusRub = convertBonusRub;
    }
}
