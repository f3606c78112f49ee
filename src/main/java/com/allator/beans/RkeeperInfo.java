package com.allator.beans;

/**
 * The user's restaurant account: balance in roubles (with
 * kopecks, as points convert at a fractional price) and the price of one point in roubles.
 */
public class RkeeperInfo {
    private double balance;
    private double price;
    private String text;

    public double getBalance() {
        return balance;
    }

    public double getPrice() {
        return price;
    }

    public String getText() {
        return text;
    }
}
