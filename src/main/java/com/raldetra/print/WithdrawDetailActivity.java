/*
 * Shows the user's balance and a paged list of income and expense entries fetched from a money-log
 * endpoint. onResume shows the stored balance, asks WalletManager to refresh it, and reloads page
 * one, while a scroll listener asks for further pages as the list nears its end. loadMoneyLog
 * posts the user id with a page number and the server's next_item cursor, parses the reply on
 * OkHttp's callback thread, and hands the rows to the adapter on the UI thread. The fields
 * currentPage, hasMore, nextItem and isLoading carry paging state between requests, and isLoading
 * stops a second request from starting while one is pending. MoneyLogAdapter turns each row into
 * an income or expense badge, a cleaned memo, a signed two-decimal amount and a month-day time.
 */
package com.raldetra.print;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;
import com.raldetra.print.util.ImmersiveUtil;
import com.raldetra.print.util.WalletManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawDetailActivity extends AppCompatActivity {
    private final OkHttpClient httpClient = SecureOkHttpClient.create();
    private final MoneyLogAdapter adapter = new MoneyLogAdapter();
    private UserDataManager userDataManager;
    private RecyclerView rvList;
    private TextView tvEmpty;
    /**
     * Starts at 1, and page 1 is sent without any page parameter.
     */
    private int currentPage = 1;
    /**
     * Recomputed after each successful response; while false, neither the scroll listener nor
     * loadMoneyLog(true) starts a request.
     */
    private boolean hasMore = true;
    /**
     * Cursor taken from the last response; null or the literal text "null" means there is none,
     * and then it is not sent.
     */
    private String nextItem = null;
    /**
     * Set just before each request and cleared on every callback path, including failure.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_detail);
        ImmersiveUtil.keepOnlyAppTabBar(this, true, false);
        userDataManager = new UserDataManager(this);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        rvList = findViewById(R.id.rv_list);
        tvEmpty = findViewById(R.id.tv_empty);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        rvList.setAdapter(adapter);
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls, where dy is positive, can trigger a page load.
                if (dy <= 0) return;
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (!(lm instanceof LinearLayoutManager)) return;
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) lm;
                int totalItemCount = linearLayoutManager.getItemCount();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                // Load the next page when the list is within 3 items of its end
                if (!isLoading && hasMore && totalItemCount > 0 && lastVisibleItemPosition >= totalItemCount - 3) {
                    // Example: with 20 rows loaded, the last visible position reaching 17 requests
                    // the next page.
                    loadMoneyLog(true);
                }
            }
        });

        findViewById(R.id.btn_refresh_records).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_records_title)).setText("余额明细");
        ((TextView) findViewById(R.id.tv_records_label)).setText("当前余额（元）");
        ((TextView) findViewById(R.id.tv_records_section)).setText("收支明细");
        ((TextView) findViewById(R.id.tv_record_source)).setText("每一笔收入与支出，都有记录");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.tv_coin_total)).setText(userDataManager.getDisplayBalance());
        WalletManager.refresh(this, (walletSnapshot, message) -> {
            // Skips the update if the activity is going away or the refresh gave no snapshot, so
            // no view is touched after the screen has closed.
            if (isFinishing() || isDestroyed() || walletSnapshot == null) return;
            ((TextView) findViewById(R.id.tv_coin_total)).setText(userDataManager.getDisplayBalance());
        });
        // Every resume restarts from page one and discards the rows loaded so far.
        loadMoneyLog(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ImmersiveUtil.keepOnlyAppTabBar(this, true, false);
    }

    /**
     * loadMore=false resets paging and clears the list, while true moves to the next page; without
     * a user id it only shows the login prompt and leaves paging state alone.
     */
    private void loadMoneyLog(boolean loadMore) {
        String userId = userDataManager.getUserId();
        if (TextUtils.isEmpty(userId)) {
            showEmpty("登录后可查看余额明细");
            return;
        }
        // This guard runs before the page increment, so a blocked call does not skip a page.
        if (isLoading || (loadMore && !hasMore)) return;
        if (!loadMore) {
            currentPage = 1;
            hasMore = true;
            nextItem = null;
            // Clearing the adapter up front means a failed first-page load leaves an empty list
            // behind the error text.
            adapter.submit(new ArrayList<>());
        } else {
            currentPage++;
        }
        isLoading = true;
        // The loading text replaces the list only for a first-page load; later pages load behind
        // the rows already shown.
        if (!loadMore) showEmpty("正在加载收支明细…");

        FormBody.Builder body = new FormBody.Builder().add("user_id", userId);
        // Example: the first load sends only user_id, and the next scroll sends page=2 plus
        // next_item if the server returned one.
        if (currentPage > 1) body.add("page", String.valueOf(currentPage));
        if (!TextUtils.isEmpty(nextItem) && !"null".equals(nextItem)) body.add("next_item", nextItem);

        Request request = new Request.Builder()
                .url(ApiConstants.MONEY_LOG)
                .post(body.build())
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    Toast.makeText(WithdrawDetailActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    // When a later page fails, the rows already loaded stay visible, only the
                    // toast appears and the next scroll asks for the same page again.
                    if (!loadMore) showEmpty("加载失败，请稍后重新进入重试");
                    else currentPage--;
                    isLoading = false;
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read fully here on the callback thread; a missing body yields an
                // empty string, which makes the JSONObject constructor throw and lands in the
                // catch block, as a failed read does.
                try {
                    String bodyText = response.body() != null ? response.body().string() : "";
                    JSONObject json = new JSONObject(bodyText);
                    // Any code other than 1 is treated as a failure, including a missing code,
                    // which defaults to 0; the server's msg is then shown.
                    if (json.optInt("code", 0) != 1) {
                        String msg = json.optString("msg", "请求失败");
                        runOnUiThread(() -> {
                            Toast.makeText(WithdrawDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                            // Checks the row count rather than loadMore, so a failing first page
                            // shows the error text while a failing later page keeps its rows.
                            if (adapter.getItemCount() == 0) showEmpty("加载失败，请稍后重新进入重试");
                            if (loadMore) currentPage--;
                        });
                        return;
                    }
                    // Expected shape: data.list holds the row array "data", "has_more" and
                    // "next_item"; a missing level leaves the array null and has_more false.
                    JSONObject data = json.optJSONObject("data");
                    JSONArray array = null;
                    JSONObject pageData = null;
                    if (data != null) pageData = data.optJSONObject("list");
                    if (pageData != null) array = pageData.optJSONArray("data");
                    boolean serverHasMore = pageData != null && pageData.optBoolean("has_more", false);
                    String cursor = null;
                    // next_item may be a number or a string, and String.valueOf turns either into
                    // text; a JSON null becomes "null", which the next line discards.
                    if (pageData != null && pageData.has("next_item")) {
                        Object v = pageData.opt("next_item");
                        if (v != null) cursor = String.valueOf(v);
                    }
                    if (TextUtils.isEmpty(cursor) || "null".equals(cursor)) cursor = null;

                    List<MoneyLogItem> list = new ArrayList<>();
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject row = array.optJSONObject(i);
                            if (row == null) continue;
                            MoneyLogItem item = new MoneyLogItem();
                            // Missing fields fall back to defaults: money "0.00", empty texts, and
                            // a time of 0, which later renders as a blank time.
                            item.money = row.optString("money", "0.00");
                            item.before = row.optString("before", "");
                            item.after = row.optString("after", "");
                            item.memo = row.optString("memo", "");
                            item.createTime = row.optLong("createtime", 0);
                            list.add(item);
                        }
                    }

                    String finalCursor = cursor;
                    runOnUiThread(() -> {
                        // The adapter and paging fields are changed only on the UI thread; a first
                        // page replaces the rows and later pages append.
                        if (loadMore) adapter.append(list);
                        else adapter.submit(list);
                        nextItem = finalCursor;
                        // Example: has_more true with no cursor and an empty page gives hasMore
                        // false, so a server that keeps claiming more cannot drive repeated empty
                        // requests.
                        hasMore = serverHasMore && (finalCursor != null || !list.isEmpty());
                        if (adapter.getItemCount() == 0) showEmpty();
                        else {
                            rvList.setVisibility(View.VISIBLE);
                            tvEmpty.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    // Parse errors are silent on later pages; only a first-page load shows the
                    // error text.
                    runOnUiThread(() -> {
                        if (!loadMore) showEmpty("加载失败，请稍后重新进入重试");
                        else currentPage--;
                    });
                } finally {
                    // Runs on success, on a parse failure and after the early return above, so
                    // isLoading is always cleared once a response arrives; posted after the UI
                    // update, so no scroll starts a request before paging state is current.
                    runOnUiThread(() -> isLoading = false);
                }
            }
        });
    }

    private void showEmpty() {
        // Default text for a successful load that returned no rows at all.
        showEmpty("暂无收支记录\n有新的收入或支出后，将展示在这里");
    }

    private void showEmpty(String text) {
        // Hides the list and shows the message in its place.
        tvEmpty.setText(text);
        rvList.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * One parsed log row; money stays a string so it can be parsed exactly with BigDecimal at bind
     * time, and createTime is in seconds.
     */
    private static class MoneyLogItem {
        String money;
        String before;
        String after;
        String memo;
        long createTime;
    }

    private static class MoneyLogAdapter extends RecyclerView.Adapter<MoneyLogAdapter.VH> {
        private final List<MoneyLogItem> items = new ArrayList<>();
        /**
         * Used only from onBindViewHolder, which RecyclerView calls on the UI thread.
         */
        private final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

        /**
         * Replaces every row and redraws the whole list, whereas append notifies only the inserted
         * range so existing rows keep their positions.
         */
        void submit(List<MoneyLogItem> source) {
            items.clear();
            if (source != null) items.addAll(source);
            notifyDataSetChanged();
        }

        void append(List<MoneyLogItem> source) {
            if (source == null || source.isEmpty()) return;
            int start = items.size();
            items.addAll(source);
            notifyItemRangeInserted(start, source.size());
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates the row layout and looks up its four text views once per holder.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_income_record, parent, false);
            return new VH(
                    view,
                    view.findViewById(R.id.tv_record_badge),
                    view.findViewById(R.id.tv_record_title),
                    view.findViewById(R.id.tv_record_amount),
                    view.findViewById(R.id.tv_record_detail)
            );
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            MoneyLogItem item = items.get(position);
            boolean deduction;
            String amountText;
            try {
                // Example: money "-12.5" shows an expense badge and "−12.50"; "3" with an ordinary
                // memo shows "+3.00"; a memo containing the withdrawal keyword is an expense even
                // when the amount is positive.
                BigDecimal amount = new BigDecimal(item.money);
                deduction = amount.signum() < 0 || (item.memo != null && item.memo.contains("提现"));
                amountText = amount.abs().setScale(2, RoundingMode.HALF_UP).toPlainString();
            } catch (RuntimeException e) {
                // A non-numeric money value throws NumberFormatException, so the sign comes from
                // the memo keyword alone and the raw text is shown as is.
                deduction = item.memo != null && item.memo.contains("提现");
                amountText = item.money == null ? "0.00" : item.money;
            }
            holder.badge.setText(deduction ? "支" : "收");
            // An empty memo gets a generic label; otherwise English payment names are replaced
            // case-insensitively, so "WeChat refund" becomes "微信 refund".
            String memoText = TextUtils.isEmpty(item.memo) ? "余额变动" : item.memo
                    .replaceAll("(?i)wechat", "微信")
                    .replaceAll("(?i)weixin", "微信")
                    .replaceAll("(?i)alipay", "支付宝");
            holder.memo.setText(memoText);
            // Expenses use a typographic minus sign, and the amount text is already unsigned.
            holder.money.setText((deduction ? "−" : "+") + amountText);
            holder.money.setTextColor(deduction ? holder.colorExpense : holder.colorIncome);
            // createtime is in seconds, so it is multiplied by 1000L to get Date's milliseconds; 0
            // or below shows no time.
            String timeText = item.createTime > 0 ? formatter.format(new Date(item.createTime * 1000L)) : "";
            holder.time.setText(timeText);
            // The accessibility description joins memo, time and signed amount, plus the balance
            // after the change when one was sent.
            holder.itemView.setContentDescription(memoText + "，" + timeText + "，" + holder.money.getText()
                    + (TextUtils.isEmpty(item.after) ? "" : "，变动后余额" + item.after + "元"));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private static TextView makeText(Context context, String color, float sizeSp) {
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            textView.setLayoutParams(params);
            textView.setTextColor(Color.parseColor(color));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            textView.setMaxLines(1);
            return textView;
        }

        private static int dp(Context context, int value) {
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value,
                    context.getResources().getDisplayMetrics()
            );
        }

        /**
         * Caches the badge, memo, amount and time views of one row along with the two amount
         * colours.
         */
        static class VH extends RecyclerView.ViewHolder {
            final TextView badge;
            final TextView memo;
            final TextView money;
            final TextView time;
            final int colorExpense = Color.parseColor("#586174");
            final int colorIncome = Color.parseColor("#E86A38");

            VH(@NonNull View root, TextView badge, TextView memo, TextView money, TextView time) {
                super(root);
                this.badge = badge;
                this.memo = memo;
                this.money = money;
                this.time = time;
            }
        }
    }
}
