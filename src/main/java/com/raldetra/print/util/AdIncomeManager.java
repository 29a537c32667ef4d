/*
 * Keeps a local log of ad earnings as a JSON array string in private shared preferences.
 * recordAdIncome appends an entry with a title, amount, day, minute-resolution time and timestamp.
 * Every query reparses the whole array through getRecords, which returns entries newest first.
 * Today's, yesterday's and total sums are added up over that list, with the daily sums matching on
 * the stored day string.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地广告收益明细管理器
 */
public class AdIncomeManager {

    private static final String PREF_NAME = "ad_income_records";
    private static final String KEY_RECORDS = "records";
    private static final SimpleDateFormat DAY_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    private final SharedPreferences prefs;

    public AdIncomeManager(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 添加一条广告收益记录
     */
    public void recordAdIncome(String title, double amount) {
        // Zero or negative amounts are dropped without writing anything.
        if (amount <= 0) {
            return;
        }

        // This is a read-modify-write of the whole array; if the stored text cannot be parsed,
        // readArray yields an empty array and this write replaces the old text.
        JSONArray records = readArray();
        JSONObject item = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            // Null, empty or whitespace-only titles are stored as the default title.
            item.put("title", title == null || title.trim().isEmpty() ? "广告收益" : title);
            item.put("amount", amount);
            // All three time fields come from one captured instant, so date, time and timestamp
            // always agree.
            item.put("date", DAY_FORMAT.format(new Date(now)));
            item.put("time", TIME_FORMAT.format(new Date(now)));
            item.put("timestamp", now);
            records.put(item);
            prefs.edit().putString(KEY_RECORDS, records.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * 获取今日广告收益
     */
    public double getTodayIncome() {
        return getIncomeForDate(DAY_FORMAT.format(new Date()));
    }

    /**
     * 获取昨日广告收益
     */
    public double getYesterdayIncome() {
        // Subtracts a fixed 24 hours from now and formats the resulting day.
        long yesterday = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        return getIncomeForDate(DAY_FORMAT.format(new Date(yesterday)));
    }

    /**
     * 获取累计广告收益
     */
    public double getTotalIncome() {
        double total = 0;
        for (AdIncomeRecord record : getRecords()) {
            total += record.amount;
        }
        return total;
    }

    /**
     * 获取广告收益明细
     */
    public List<AdIncomeRecord> getRecords() {
        JSONArray records = readArray();
        List<AdIncomeRecord> result = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.optJSONObject(i);
            // Array elements that are not objects are skipped; missing fields fall back to
            // defaults such as amount 0 and timestamp 0.
            if (item == null) {
                continue;
            }
            result.add(new AdIncomeRecord(
                    item.optString("title", "广告收益"),
                    item.optDouble("amount", 0),
                    item.optString("date", ""),
                    item.optString("time", ""),
                    item.optLong("timestamp", 0)
            ));
        }
        // Sorts by descending timestamp, so the newest record comes first and entries stored with
        // timestamp 0 come last.
        Collections.sort(result, (left, right) ->
                Long.compare(right.timestamp, left.timestamp));
        return result;
    }

    private double getIncomeForDate(String date) {
        double total = 0;
        for (AdIncomeRecord record : getRecords()) {
            // Exact match on the stored day string, so each record counts toward the day on which
            // it was recorded.
            if (date.equals(record.date)) {
                total += record.amount;
            }
        }
        return total;
    }

    private JSONArray readArray() {
        try {
            // A missing key reads as an empty array.
            return new JSONArray(prefs.getString(KEY_RECORDS, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * 广告收益明细
     */
    public static class AdIncomeRecord {
        public final String title;
        public final double amount;
        public final String date;
        public final String time;
        public final long timestamp;

        AdIncomeRecord(String title, double amount, String date, String time, long timestamp) {
            this.title = title;
            this.amount = amount;
            this.date = date;
            this.time = time;
            this.timestamp = timestamp;
        }
    }
}
