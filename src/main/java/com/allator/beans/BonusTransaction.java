package com.allator.beans;

/**
 * A gift the user bought, as BonusTransactionWB, with its price in points.
 */
public class BonusTransaction extends BonusTransactionWB {
    private int bonus;

    public int getBonus() {
        return bonus;
    }
}
