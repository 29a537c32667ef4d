/*
 * Shows the user's promotion summary and the people they invited. The summary reply fills the
 * direct count and the today, yesterday and total commission; the people list loads page by page,
 * "more" asks for the next page, and an empty first page shows the empty state. Materials and the
 * start button open the invite poster, the wallet opens withdrawal, and fans scroll to the list.
 */
package com.raldetra.print;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raldetra.print.databinding.ActivityInvitePeopleBinding;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.util.InvitationApi;
import com.raldetra.print.util.InvitationCommission;

import okhttp3.FormBody;

public class InvitePeopleActivity extends AppCompatActivity {
    private ActivityInvitePeopleBinding binding;
    /**
     * Holds the last page the people request loaded without error. It stays 0 until a first page
     * arrives, so "more" then asks for page 1.
     */
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityInvitePeopleBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.invitesBack.setOnClickListener(v -> finish());
        binding.promotionMaterials.setOnClickListener(v -> startActivity(new Intent(this, InvitePosterActivity.class)));
        binding.promotionStart.setOnClickListener(v -> startActivity(new Intent(this, InvitePosterActivity.class)));
        binding.promotionWallet.setOnClickListener(v -> startActivity(new Intent(this, WithdrawActivity.class)));
        binding.promotionFans.setOnClickListener(v ->
                binding.promotionScroll.smoothScrollTo(0, binding.invitesHeader.getTop()));
        // The more button is disabled while a page loads and is enabled again on any reply. A
        // failed page leaves page unchanged, so the next tap asks for the same page.
        binding.invitesMore.setOnClickListener(v -> loadPeople(page + 1));
        InvitationCommission.loadInto(this, binding.invitesRules);
        // The summary and the first page are requested separately, and their replies can arrive in
        // either order. Both write failures to invitesStatus, so the reply that comes last decides
        // what that line shows.
        loadSummary();
        loadPeople(1);
    }

    private void loadSummary() {
        InvitationApi.request(this, ApiConstants.INVITATION_SUMMARY, new FormBody.Builder(), (data, message) -> {
            // Replies can arrive after the screen has closed; returning here keeps the callback
            // away from the views of a finished activity.
            if (isFinishing() || isDestroyed()) return;
            if (data == null) {
                binding.invitesStatus.setText(message);
                return;
            }
            // A missing or null count reads as 0 through number, and a negative count is shown as
            // 0.
            int count = Math.max(0, number(data, "people_count").intValue());
            binding.promotionDirect.setText(String.valueOf(count));
            binding.invitesTotal.setText("共邀请 " + count + " 人");
            binding.promotionToday.setText(money(data, "today_income"));
            binding.promotionYesterday.setText(money(data, "yesterday_income"));
            binding.promotionIncome.setText(money(data, "total_income"));
        });
    }

    private void loadPeople(int requested) {
        binding.invitesMore.setEnabled(false);
        binding.invitesStatus.setText("加载中…");
        FormBody.Builder fields = new FormBody.Builder().add("page", String.valueOf(requested));
        InvitationApi.request(this, ApiConstants.INVITATION_PEOPLE, fields, (data, message) -> {
            if (isFinishing() || isDestroyed()) return;
            binding.invitesMore.setEnabled(true);
            if (data == null) {
                binding.invitesStatus.setText(message);
                return;
            }
            page = requested;
            // Page 1 replaces the rows and any later page appends to them, so a refresh from page
            // 1 never duplicates people.
            if (requested == 1) binding.invitesRows.removeAllViews();
            // A reply whose list is missing or is not an array is treated as an empty page.
            JsonArray list = data.has("list") && data.get("list").isJsonArray()
                    ? data.getAsJsonArray("list") : new JsonArray();
            for (JsonElement element : list) {
                JsonObject person = element.getAsJsonObject();
                TextView row = new TextView(this);
                row.setPadding(0, 12, 0, 12);
                row.setText(text(person, "nickname") + "    " + text(person, "created_at")
                        + "    +" + money(person, "reward"));
                binding.invitesRows.addView(row);
            }
            // The empty state depends on all rows shown, not on this page alone, so an empty later
            // page after earlier rows keeps it hidden.
            boolean empty = binding.invitesRows.getChildCount() == 0;
            binding.invitesEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            binding.invitesEmptyText.setText("还没有邀请到好友，快去邀请吧");
            // A reply without has_more hides the more button.
            boolean more = data.has("has_more") && data.get("has_more").getAsBoolean();
            binding.invitesMore.setVisibility(more ? View.VISIBLE : View.GONE);
            binding.invitesStatus.setText("");
        });
    }

    /**
     * Returns 0 for a missing key or a JSON null, so money and the people count get a number in
     * either case.
     */
    private static Number number(JsonObject data, String key) {
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsNumber() : 0;
    }

    private static String money(JsonObject data, String key) {
        // Locale.US keeps a dot as the decimal mark whatever the device locale, and two decimals
        // are always shown: 12.5 becomes "12.50" and a missing reward becomes "0.00".
        return String.format(java.util.Locale.US, "%.2f", number(data, key).doubleValue());
    }

    /**
     * A missing key or JSON null becomes an empty string, so a row still shows its other fields.
     */
    private static String text(JsonObject data, String key) {
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : "";
    }
}
