/*
 * Keeps a per-account log of ad events (request, click, reward and credit) as a Gson JSON list in
 * one SharedPreferences entry, keyed by TodayCoinManager's current account key. Each public method
 * reads the whole list, finds or creates the record for the event id, updates it and saves it again.
 * Before writing, save drops records older than seven days, sorts newest first and keeps at most
 * 2000 records. The public methods are synchronized on the class, so their read-modify-write
 * cycles do not interleave within the process; today() returns only the current local day's
 * records, and only for a logged-in user.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.model.TodayAdRecord;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public final class TodayAdRecords {

    public static final String PREFS = "today_ad_records";

    /**
     * Seven days in milliseconds, 604,800,000 ms, measured against each record's latestTime.
     */
    private static final long RETENTION_MILLIS = 7L * 24L * 60L * 60L * 1000L;

    private static final int MAX_RECORDS = 2_000;

    private static final Gson GSON = new Gson();

    private static final Type LIST_TYPE = new TypeToken<List<TodayAdRecord>>() {
    }.getType();

    private TodayAdRecords() {
    }

    /**
     * eventId must be non-null, because find calls eventId.equals. requestedAt keeps the time of the
     * first request, while type and position are overwritten on every call, with null stored as an
     * empty string.
     */
    public static synchronized void request(Context context, String eventId, String type, String position) {
        List<TodayAdRecord> records = read(context);
        TodayAdRecord record = find(records, eventId);

        if (record.requestedAt == 0L) {
            record.requestedAt = System.currentTimeMillis();
        }
        record.type = safe(type);
        record.position = safe(position);
        save(context, records);
    }

    public static synchronized void click(Context context, String eventId, String type,
                                          String position, String network) {
        List<TodayAdRecord> records = read(context);
        TodayAdRecord record = find(records, eventId);

        if (record.clickedAt == 0L) {
            record.clickedAt = System.currentTimeMillis();
        }
        record.type = safe(type);
        record.position = safe(position);
        record.network = safe(network);
        save(context, records);
    }

    /**
     * position is replaced only when non-empty, and amount only while the record is not yet
     * credited, so a credited amount is never overwritten by a later reward event.
     */
    public static synchronized void reward(Context context, String eventId, String type,
                                           String position, String network, String amount) {
        List<TodayAdRecord> records = read(context);
        TodayAdRecord record = find(records, eventId);

        record.type = safe(type);
        if (position != null && !position.isEmpty()) {
            record.position = position;
        }
        record.network = safe(network);
        if (!record.credited) {
            record.amount = safe(amount);
        }
        save(context, records);
    }

    /**
     * creditOnce decides the outcome; the list is saved only on a first credit, so repeating the
     * call for the same event id writes nothing and returns false.
     */
    public static synchronized boolean credit(Context context, String eventId, String amount) {
        List<TodayAdRecord> records = read(context);
        TodayAdRecord record = find(records, eventId);
        boolean newlyCredited = record.creditOnce(safe(amount), System.currentTimeMillis());
        if (newlyCredited) {
            save(context, records);
        }
        return newlyCredited;
    }

    public static synchronized List<TodayAdRecord> today(Context context) {
        if (!new UserDataManager(context).isLoggedIn()) {
            return Collections.emptyList();
        }

        // Bounds run from local midnight to the next local midnight; adding one DATE rather than
        // 24 hours keeps the end correct on days of other lengths.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long startMillis = start.getTimeInMillis();
        start.add(Calendar.DATE, 1);
        long endMillis = start.getTimeInMillis();

        List<TodayAdRecord> today = new ArrayList<>();
        for (TodayAdRecord record : read(context)) {
            if (record.occurredBetween(startMillis, endMillis)) {
                today.add(record);
            }
        }
        today.sort((left, right) -> Long.compare(right.latestTime(), left.latestTime()));
        return today;
    }

    /**
     * A missing entry reads as "[]", which gives an empty list; corrupt JSON or a null result also
     * gives an empty mutable list, and the next save then overwrites the stored data.
     */
    private static List<TodayAdRecord> read(Context context) {
        try {
            String json = prefs(context).getString(key(context), "[]");
            List<TodayAdRecord> records = GSON.fromJson(json, LIST_TYPE);
            return records == null ? new ArrayList<>() : records;
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }

    /**
     * A linear search by eventId. If nothing matches, a record with only eventId set is appended
     * to the caller's list, so the next save stores it.
     */
    static TodayAdRecord find(List<TodayAdRecord> records, String eventId) {
        for (TodayAdRecord record : records) {
            if (eventId.equals(record.eventId)) {
                return record;
            }
        }

        TodayAdRecord record = new TodayAdRecord();
        record.eventId = eventId;
        records.add(record);
        return record;
    }

    private static void save(Context context, List<TodayAdRecord> records) {
        // For example, a record whose latestTime is eight days old falls before retentionStart and
        // is removed.
        long retentionStart = System.currentTimeMillis() - RETENTION_MILLIS;
        records.removeIf(record -> record.latestTime() < retentionStart);
        records.sort((left, right) -> Long.compare(right.latestTime(), left.latestTime()));
        // Because of the sort just above, the copy keeps the 2000 newest records; the copy also
        // drops the subList view's link to the larger list.
        if (records.size() > MAX_RECORDS) {
            records = new ArrayList<>(records.subList(0, MAX_RECORDS));
        }
        prefs(context).edit().putString(key(context), GSON.toJson(records)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(Context context) {
        return TodayCoinManager.getCurrentAccountKey(context);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
