/*
 * Shows the current account's coin records for today. On resume, refresh first lists the records
 * stored on the device, then, if a user is logged in, requests page 1 from the server. Each server
 * page that parses replaces that list, with local timing fields merged in by event id. Every async
 * response is checked against a generation counter, the resumed flag, the captured day and the
 * captured account before it may touch the UI. Changes to either preferences file cause a refresh
 * 400 ms after the last change, and a handler refreshes again just after each midnight.
 */
package com.raldetra.print;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.data.CoinAccount;
import com.raldetra.print.model.TodayAdRecord;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;
import com.raldetra.print.util.ImmersiveUtil;
import com.raldetra.print.util.TodayAdRecords;
import com.raldetra.print.util.TodayCoinManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TodayCoinDetailActivity extends AppCompatActivity {
    private SharedPreferences records;
    /**
     * Per-account coin preferences; the file name is fixed in onCreate from the account key at
     * that time.
     */
    private SharedPreferences coins;
    private final RecordAdapter adapter = new RecordAdapter();
    private final OkHttpClient client = SecureOkHttpClient.create();
    /**
     * Last enqueued request; refresh and onPause cancel it so a replaced or abandoned page stops
     * early.
     */
    private Call activeCall;
    // Bumped on every refresh/pause so that responses of older requests are ignored.
    private int generation;
    /**
     * loading blocks a second loadPage while a request runs; hasMore holds the server's has_more
     * flag and decides whether the more button shows.
     */
    private boolean resumed, loading, hasMore;
    /**
     * Last server page merged into serverItems; 0 means none yet, so the more button asks for page
     * 1.
     */
    private int page;
    /**
     * Day the list was built for; loadPage and deliver compare it with today to detect a midnight
     * crossing.
     */
    private String loadedDay = "";
    private final Runnable reload = this::refresh;
    /**
     * Server records from every merged page, in page order; the adapter only ever gets a copy.
     */
    private final List<TodayAdRecord> serverItems = new ArrayList<>();
    private final Handler dayHandler = new Handler(Looper.getMainLooper());
    private final Runnable nextDay = new Runnable() {
        // Reschedules itself so the midnight refresh repeats each day while resumed.
        public void run() { refresh(); scheduleNextDay(); }
    };
    private final SharedPreferences.OnSharedPreferenceChangeListener changed
            = (prefs, key) -> {
        // Each write removes the pending reload and posts a new one, so a burst of writes gives
        // one refresh 400 ms after the last write.
        dayHandler.removeCallbacks(reload);
        dayHandler.postDelayed(reload, 400);
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_coin_detail);
        ImmersiveUtil.keepOnlyAppTabBar(this, true, false);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        RecyclerView list = findViewById(R.id.rv_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        records = getSharedPreferences("today_ad_records", MODE_PRIVATE);
        findViewById(R.id.btn_refresh_records).setOnClickListener(v -> refresh());
        // Asks for the page after the last merged one; loadPage ignores the click while a request
        // is running.
        findViewById(R.id.btn_more_records).setOnClickListener(v -> loadPage(page + 1));
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Listeners are registered only while resumed and removed in onPause, matching the resumed
        // checks in refresh and deliver.
        records.registerOnSharedPreferenceChangeListener(changed);
        // Opened on each resume, so a login or account switch elsewhere is followed.
        coins = getSharedPreferences("today_coin_prefs_user_" + CoinAccount.fileKey(TodayCoinManager.getCurrentAccountKey(this)),
                MODE_PRIVATE);
        coins.registerOnSharedPreferenceChangeListener(changed);
        refresh();
        scheduleNextDay();
    }

    // Reloads the list shortly after the next midnight.
    private void scheduleNextDay() {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 0); next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0); next.set(Calendar.MILLISECOND, 0);
        // Removing first keeps one pending midnight task, since both onResume and nextDay call
        // this.
        dayHandler.removeCallbacks(nextDay);
        dayHandler.postDelayed(nextDay, Math.max(1,
                next.getTimeInMillis() - System.currentTimeMillis() + 20));
    }

    @Override protected void onPause() {
        resumed = false;
        // Raising the generation makes deliver drop any response still in flight, including the
        // onFailure a cancelled call reports.
        generation++;
        // Cleared here because the dropped response never resets it, so the next resume can load
        // again.
        loading = false;
        Call call = activeCall;
        if (call != null) call.cancel();
        dayHandler.removeCallbacks(nextDay);
        dayHandler.removeCallbacks(reload);
        records.unregisterOnSharedPreferenceChangeListener(changed);
        coins.unregisterOnSharedPreferenceChangeListener(changed);
        super.onPause();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ImmersiveUtil.keepOnlyAppTabBar(this, true, false);
    }

    /**
     * Does nothing when not resumed, so posted reloads or button clicks can't start a request from
     * a paused screen.
     */
    private void refresh() {
        if (isFinishing() || isDestroyed() || !resumed) return;
        generation++;
        Call call = activeCall;
        if (call != null) call.cancel();
        loading = false;
        page = 0; hasMore = false;
        loadedDay = TodayCoinManager.today();
        serverItems.clear();
        // Device records show first; when sync fails they stay on screen under the failure
        // message.
        adapter.items = TodayAdRecords.today(this);
        adapter.notifyDataSetChanged();
        UserDataManager user = new UserDataManager(this);
        ((TextView) findViewById(R.id.tv_coin_total)).setText(
                TodayCoinManager.getTodayCoinsText(this));
        showStatus(user.isLoggedIn() ? "正在同步账号金币记录…" : "登录后可查看今日金币记录");
        findViewById(R.id.btn_more_records).setVisibility(View.GONE);
        // Logged-out users keep the device records and never hit the server.
        if (user.isLoggedIn()) loadPage(1);
    }

    /**
     * Writes the same text to the source label and the empty view; the empty view shows only when
     * adapter.items is empty, so set the items first.
     */
    private void showStatus(String text) {
        ((TextView) findViewById(R.id.tv_record_source)).setText(text);
        TextView empty = findViewById(R.id.tv_empty);
        empty.setText(text);
        empty.setVisibility(adapter.items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void loadPage(int target) {
        if (loading || !resumed) return;
        // After midnight a next-page request would mix days, so the whole list restarts for the
        // new day.
        if (!loadedDay.equals(TodayCoinManager.today())) { refresh(); return; }
        UserDataManager user = new UserDataManager(this);
        if (!user.isLoggedIn()) return;
        final String owner = user.getUserId();
        final String token = user.getToken();
        final boolean alipay = user.isAlipayLogin();
        // Account, token, generation and day are captured now so deliver can tell whether the
        // response still belongs to this screen's state.
        final int requestGeneration = generation;
        final String day = loadedDay;
        // Set before enqueue; cleared by deliver, refresh or onPause.
        loading = true;
        findViewById(R.id.btn_more_records).setEnabled(false);
        Request request = new Request.Builder()
                .url(ApiConstants.TODAY_RECORDS)
                .post(new FormBody.Builder()
                        .add("user_id", owner)
                        .add("token", token)
                        .add("packagename", "com.raldetra.print")
                        .add("page", String.valueOf(target))
                        .build()).build();
        activeCall = client.newCall(request);
        // OkHttp calls these off the main thread; both paths go through deliver, which moves to
        // the UI thread.
        activeCall.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                deliver(null, "同步失败，当前为本机记录，点击刷新重试");
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    // HTTP errors, a missing body and a code other than 1 are all turned into the
                    // generic failure below.
                    if (!r.isSuccessful() || r.body() == null) throw new IOException();
                    JsonObject root = JsonParser.parseString(r.body().string()).getAsJsonObject();
                    if (root.get("code").getAsInt() != 1) throw new IOException();
                    deliver(root.getAsJsonObject("data"), null);
                } catch (Exception e) {
                    deliver(null, "同步失败，点击刷新重试");
                }
            }
            private void deliver(JsonObject data, String failure) {
                runOnUiThread(() -> {
                    if (!resumed || requestGeneration != generation
                            || isFinishing() || isDestroyed()) return;
                    // The logged-in account changed while the request was running.
                    if (alipay != user.isAlipayLogin() || !user.isLoggedIn()
                            || !owner.equals(user.getUserId())
                            || !Objects.equals(token, user.getToken())) {
                        refresh(); return;
                    }
                    loading = false;
                    findViewById(R.id.btn_more_records).setEnabled(true);
                    if (!day.equals(TodayCoinManager.today())) { refresh(); return; }
                    // On failure the current list stays as it is; only the status text changes.
                    if (data == null) { showStatus(failure); return; }
                    try {
                        List<TodayAdRecord> next = new ArrayList<>();
                        Map<String, TodayAdRecord> local = new HashMap<>();
                        // Indexed by event id so server records can pick up request and click
                        // times known only on the device; with duplicate ids the last one wins.
                        for (TodayAdRecord item : TodayAdRecords.today(TodayCoinDetailActivity.this)) {
                            local.put(item.eventId, item);
                        }
                        for (JsonElement element : data.getAsJsonArray("items")) {
                            JsonObject item = element.getAsJsonObject();
                            TodayAdRecord record = new TodayAdRecord();
                            record.eventId = item.get("event_id").getAsString();
                            record.position = item.get("position").getAsString();
                            // A kind of "perk" overrides the server's type field.
                            record.type = "perk".equals(item.get("kind").getAsString())
                                    ? "perk" : item.get("type").getAsString();
                            // An amount of 1.5 becomes "1.50".
                            record.amount = String.format(Locale.CHINA, "%.2f",
                                    item.get("amount").getAsDouble());
                            record.credited = true;
                            // Server time is in seconds; 12 becomes 12000 ms for the adapter's
                            // time format.
                            record.creditedAt = item.get("time").getAsLong() * 1000L;
                            TodayAdRecord old = local.get(record.eventId);
                            if (old != null) {
                                record.requestedAt = old.requestedAt;
                                record.clickedAt = old.clickedAt;
                                record.network = old.network;
                            }
                            next.add(record);
                        }
                        // Page 1 replaces earlier results; later pages append after them.
                        if (target == 1) serverItems.clear();
                        serverItems.addAll(next);
                        page = target;
                        hasMore = data.get("has_more").getAsBoolean();
                        // A copy, so later addAll calls don't change the list the adapter is
                        // showing.
                        adapter.items = new ArrayList<>(serverItems);
                        adapter.notifyDataSetChanged();
                        // The server total overwrites the stored coin count, and the label is then
                        // read back from it.
                        TodayCoinManager.correctTodayCoins(TodayCoinDetailActivity.this,
                                data.get("total").getAsString());
                        ((TextView) findViewById(R.id.tv_coin_total)).setText(
                                TodayCoinManager.getTodayCoinsText(TodayCoinDetailActivity.this));
                        showStatus(serverItems.isEmpty() ? "该账号今日暂无金币记录"
                                : "该账号今日广告金币及活动补贴 · 已同步");
                        findViewById(R.id.btn_more_records).setVisibility(
                                hasMore ? View.VISIBLE : View.GONE);
                    } catch (RuntimeException e) {
                        showStatus("记录响应异常，点击刷新重试");
                    }
                });
            }
        });
    }

    private class RecordAdapter extends RecyclerView.Adapter<RecordHolder> {
        /**
         * Starts empty; refresh and deliver replace the whole list and call notifyDataSetChanged.
         */
        List<TodayAdRecord> items = Collections.emptyList();
        final SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.CHINA);
        @NonNull @Override public RecordHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_income_record, parent, false);
            return new RecordHolder(view,
                    view.findViewById(R.id.tv_record_title),
                    view.findViewById(R.id.tv_record_amount),
                    view.findViewById(R.id.tv_record_detail));
        }
        @Override public void onBindViewHolder(@NonNull RecordHolder h, int position) {
            TodayAdRecord item = items.get(position);
            // A record with an empty position falls back to a generic ad label.
            h.position.setText(item.position.isEmpty() ? "广告" : item.position);
            h.amount.setText("+" + item.amount);
            h.amount.setTextColor(item.credited ? 0xFFE86A38 : 0xFF999999);
            // Credited time wins; otherwise the request time; if both are 0 the time stays blank.
            long value = item.creditedAt > 0 ? item.creditedAt : item.requestedAt;
            h.detail.setText(value > 0 ? time.format(new Date(value)) : "");
            // Uncredited records replace the amount with a pending label, shown in grey from the
            // colour above.
            if (!item.credited) h.amount.setText("待入账");
            // Joins the three visible texts so screen readers read the row as one item.
            h.itemView.setContentDescription(h.position.getText() + "，" + h.detail.getText()
                    + "，" + h.amount.getText());
        }
        @Override public int getItemCount() { return items.size(); }
    }

    /**
     * Builds a TextView with the given size in sp and the given colour.
     */
    private TextView text(int sp, int color) {
        TextView view = new TextView(this);
        view.setTextSize(sp); view.setTextColor(color); return view;
    }

    private int dp(int value) {
        // At density 2.75, dp(8) gives 22 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static class RecordHolder extends RecyclerView.ViewHolder {
        final TextView position, amount, detail;
        RecordHolder(View itemView, TextView position, TextView amount, TextView detail) {
            super(itemView); this.position = position;
            this.amount = amount; this.detail = detail;
        }
    }
}
