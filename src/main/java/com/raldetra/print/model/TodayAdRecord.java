/*
 * Mutable record of one ad event. Its string fields default to empty and its amount to "0.00", and
 * it keeps request, click and credit timestamps. creditOnce marks the record credited a single
 * time and stores the amount and time. latestTime and occurredBetween read the three timestamps.
 */
package com.raldetra.print.model;

public final class TodayAdRecord {
    public String eventId = "";
    public String type = "";
    public String position = "";
    public String network = "";
    public String amount = "0.00";
    public long requestedAt;
    public long clickedAt;
    public long creditedAt;
    public boolean credited;

    /**
     * Only the first call changes the record and returns true; later calls return false and leave
     * the amount and time as they are.
     */
    public boolean creditOnce(String ticketAmount, long time) {
        if (credited) {
            return false;
        }
        credited = true;
        creditedAt = time;
        amount = ticketAmount;
        return true;
    }

    public long latestTime() {
        // Timestamps that were never set stay 0, so they do not raise the maximum over set,
        // positive ones.
        return Math.max(requestedAt, Math.max(clickedAt, creditedAt));
    }

    public boolean occurredBetween(long start, long end) {
        return between(requestedAt, start, end)
                || between(clickedAt, start, end)
                || between(creditedAt, start, end);
    }

    private boolean between(long value, long start, long end) {
        // The range is half-open. With start 100 and end 200, the value 100 is in range but 200 is
        // not. A timestamp left at 0 matches any range that covers 0.
        return value >= start && value < end;
    }
}
