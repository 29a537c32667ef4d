/*
 * Keeps a daily check-in streak in private shared preferences as two values: the last check-in
 * date, formatted yyyy-MM-dd in the default locale, and a continuous day count. One shared
 * instance is built from the application context, so every caller reads and writes the same
 * storage. checkIn uses isConsecutiveDay on the stored and current date to decide whether the
 * streak grows or restarts, then writes both values together. The reward tier depends only on the
 * day count passed in.
 */
package com.raldetra.print.ui.welfare;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 签到数据管理类
 * 所有签到数据存储在本地SharedPreferences中
 */
public final class CheckinDataManager {
    private static final String PREF_NAME = "checkin_data";
    private static final String KEY_LAST_CHECKIN_DATE = "last_checkin_date";
    private static final String KEY_CONTINUOUS_DAYS = "continuous_days";

    /**
     * Created lazily under the class lock in getInstance; later calls ignore their context
     * argument.
     */
    private static CheckinDataManager instance;
    private final SharedPreferences preferences;
    private final SimpleDateFormat dateFormat;

    private CheckinDataManager(Context context) {
        this.preferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    public static synchronized CheckinDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new CheckinDataManager(context);
        }
        return instance;
    }

    /**
     * 检查今天是否已签到
     */
    public boolean hasCheckedInToday() {
        String today = today();
        String lastDate = preferences.getString(KEY_LAST_CHECKIN_DATE, "");
        // A plain string comparison works because both sides come from the same formatter; an
        // empty stored value never matches.
        return today.equals(lastDate);
    }

    /**
     * 执行签到，返回是否成功
     */
    public boolean checkIn() {
        // A second call on the same day returns false and leaves the stored count unchanged.
        if (hasCheckedInToday()) {
            return false;
        }

        String today = today();
        String lastDate = preferences.getString(KEY_LAST_CHECKIN_DATE, "");
        int continuousDays;

        // 判断是否连续签到
        if (isConsecutiveDay(lastDate, today)) {
            continuousDays = getContinuousCheckinDays() + 1;
        } else {
            // 不是连续签到，重置为1
            continuousDays = 1;
        }

        preferences.edit()
                .putString(KEY_LAST_CHECKIN_DATE, today)
                .putInt(KEY_CONTINUOUS_DAYS, continuousDays)
                .apply();

        return true;
    }

    /**
     * 获取连续签到天数
     */
    public int getContinuousCheckinDays() {
        return preferences.getInt(KEY_CONTINUOUS_DAYS, 0);
    }

    /**
     * 判断两个日期是否连续
     */
    private boolean isConsecutiveDay(String lastDate, String today) {
        if (lastDate == null || lastDate.isEmpty()) {
            return false;
        }

        try {
            Date last = dateFormat.parse(lastDate);
            Date current = dateFormat.parse(today);
            if (last == null || current == null) {
                return false;
            }

            // Both dates parse to midnight, so the millisecond gap is divided by 86,400,000 and
            // rounded, since a day with a daylight-saving change lasts 23 or 25 hours; only a
            // result of exactly 1 continues the streak.
            long diffDays = Math.round((current.getTime() - last.getTime()) / (1000d * 60 * 60 * 24));
            return diffDays == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取今天的日期字符串
     */
    private String today() {
        return dateFormat.format(new Date());
    }

    /**
     * 计算签到奖励金额
     * 连续天数小于3：10金币，小于7：15金币，小于15：20金币，小于30：25金币，其余：30金币
     */
    public int calculateRewardAmount(int continuousDays) {
        // Example: 0 to 2 give 10, 6 gives 15, 14 gives 20, 29 gives 25, and 30 or more give 30;
        // negative input falls in the first tier.
        if (continuousDays < 3) {
            return 10;
        } else if (continuousDays < 7) {
            return 15;
        } else if (continuousDays < 15) {
            return 20;
        } else if (continuousDays < 30) {
            return 25;
        } else {
            return 30;
        }
    }
}
