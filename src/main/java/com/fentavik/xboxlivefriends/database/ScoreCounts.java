/*
 * Mutable holder for an earned count, a total count and a percentage, all ints. The constructor
 * stores the three values as given and never works out the percentage from the other two, so
 * callers must keep them consistent themselves.
 */
package com.fentavik.xboxlivefriends.database;

public class ScoreCounts {

    private int earned;
    private int total;
    private int percentage;

    public ScoreCounts(int earned, int total, int percentage) {
        this.earned = earned;
        this.total = total;
        this.percentage = percentage;
    }

    public int getEarned() {
        return earned;
    }

    public void setEarned(int earned) {
        this.earned = earned;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }
}
