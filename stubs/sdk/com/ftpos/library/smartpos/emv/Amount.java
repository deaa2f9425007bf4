// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.emv;

/** The transaction's amount and other amount (cashback), in minor units. */
public class Amount {
    private final long amount;
    private final long otherAmount;

    public Amount(long amount, long otherAmount) {
        this.amount = amount;
        this.otherAmount = otherAmount;
    }

    public long getmAmount() { return amount; }
    public long getmOtherAmount() { return otherAmount; }
}
