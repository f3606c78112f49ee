package com.allator.beans;

/**
 * The user's restaurant account: balance in kopecks and the price of one point in roubles.
 */
public class RkeeperInfo {
    private int balance;
    private double price;
    private String text;

    public int getBalance() {
        return balance;
    }

    public double getPrice() {
        return price;
    }

    public String getText() {
        return text;
    }
}
