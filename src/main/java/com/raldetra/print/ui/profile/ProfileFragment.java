/*
 * Shows the profile screen: the login name and avatar, local processing counts, wallet balance and
 * today's coins, an invitation card with the user's code, invitee count, bind button and numbered
 * reward rules, plus menu entries and logout or account deletion. onCreateView and onResume both
 * call refreshStats and refreshProfile, and refreshProfile starts refreshInvitation, which gathers
 * rule text from several asynchronous sources and merges it in one render step. Each asynchronous
 * result checks that the fragment is still attached and still has the same view root before it
 * touches widgets. An activity-scoped InvitationState ViewModel keeps the last fully rendered
 * invitation text and visibilities for one account, so a rebuilt view can show them at once.
 */
package com.raldetra.print.ui.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.InvitePeopleActivity;
import com.raldetra.print.PrivacyPolicyActivity;
import com.raldetra.print.R;
import com.raldetra.print.TodayCoinDetailActivity;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.WithdrawActivity;
import com.raldetra.print.databinding.FragmentProfileBinding;
import com.raldetra.print.model.ActivityPerkConfig;
import com.raldetra.print.model.InvitationCommissionRules;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;
import com.raldetra.print.util.AccountDialogHelper;
import com.raldetra.print.util.ImmersiveMode;
import com.raldetra.print.util.ImmersiveUtil;
import com.raldetra.print.util.InvitationApi;
import com.raldetra.print.util.InvitationCommission;
import com.raldetra.print.util.InvitationDialog;
import com.raldetra.print.util.LoginDialogHelper;
import com.raldetra.print.util.ProcessHistoryStore;
import com.raldetra.print.util.TodayCoinManager;
import com.raldetra.print.util.WalletManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    /**
     * Set in onCreateView and nulled in onDestroyView. Callbacks test it for null and compare
     * getRoot with the root they captured, so results meant for a destroyed view are dropped.
     */
    private FragmentProfileBinding binding;
    /**
     * Exists only while an account deletion request is in flight; showDeleteResult or
     * onDestroyView dismisses it and nulls it, whichever runs first.
     */
    private ProgressDialog deleteProgressDialog;
    /**
     * Counts refreshInvitation runs; every closure in a run captures the value it got.
     */
    private int invitationSequence;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentProfileBinding.inflate(inflater, container, false);
        // Listeners are wired before the refreshes; refreshProfile also starts the invitation
        // refresh, so the card is filled from here on.
        setupProfileActions();
        bindBenefitActions();
        refreshStats();
        refreshProfile();
        return binding.getRoot();
    }

    private void setupProfileActions() {
        binding.imageAvatar.setOnClickListener(v -> showAccountDialog());
        binding.profileHeader.setOnClickListener(v -> showAccountDialog());

        setMenuAction(binding.menuHistory.getRoot(), this::openProcessHistory);
        setMenuAction(binding.menuFavorites.getRoot(),
                () -> navigateTo(R.id.navigation_notifications));
        setMenuAction(binding.menuExport.getRoot(), this::showContactDialog);
        setMenuAction(binding.menuPrivacy.getRoot(), this::openPrivacyPolicy);
        setMenuAction(binding.menuCache.getRoot(), this::clearCache);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guard skips the refresh if the view is not currently inflated.
        if (binding != null) {
            refreshStats();
            refreshProfile();
        }
    }

    /**
     * Fills the invitation card from two slots that must both be done before render draws: slot 0
     * holds activity rules, from the perk config when logged out or the invitation summary when
     * logged in, and slot 1 holds commission rules, either cached or loaded.
     */
    private void refreshInvitation() {
        if (!isAdded() || binding == null) return;
        // Callbacks from an older refresh are ignored once the sequence moves on.
        int sequence = ++invitationSequence;
        View root = binding.getRoot();
        UserDataManager userManager = new UserDataManager(requireContext());
        View card = root.findViewById(R.id.invitation_card);
        View codeRow = root.findViewById(R.id.invitation_code_row);
        View rulesTitle = root.findViewById(R.id.tv_invitation_rules_title);
        TextView code = root.findViewById(R.id.tv_my_invite_code);
        TextView rules = root.findViewById(R.id.tv_invitation_rules);
        TextView peopleButton = root.findViewById(R.id.btn_invited_people);
        View bindButton = root.findViewById(R.id.btn_bind_invitation);
        // The key joins the account key and the token, so a new token for the same account counts
        // as a different account; logged out gives an empty key.
        String currentAccount = userManager.isLoggedIn()
                ? (TodayCoinManager.getCurrentAccountKey(requireContext())
                + ":" + userManager.getToken())
                : "";
        InvitationState state = new ViewModelProvider(requireActivity())
                .get(InvitationState.class);
        // On an account change the cached rules are dropped, so one user's codes and rules are not
        // shown to another.
        if (!currentAccount.equals(state.account)) {
            state.account = currentAccount;
            state.rules = null;
        }
        boolean cachedRules = state.rules != null;

        // The card tag holds the account last shown in this view. For a fresh view the tag is
        // null, so with no cached rules every part is hidden before the defaults below are
        // applied.
        boolean sameAccount = currentAccount.equals(card.getTag());
        if (!sameAccount && !cachedRules) {
            card.setVisibility(View.GONE);
            codeRow.setVisibility(View.GONE);
            rulesTitle.setVisibility(View.GONE);
            rules.setVisibility(View.GONE);
            peopleButton.setVisibility(View.GONE);
            bindButton.setVisibility(View.GONE);
        }
        card.setTag(currentAccount);
        // Without a cache the code row, people button and bind button stay hidden until the
        // summary reply sets them, and the rules area shows a loading placeholder.
        codeRow.setVisibility(cachedRules ? state.codeVisibility : View.GONE);
        peopleButton.setVisibility(cachedRules ? state.peopleVisibility : View.GONE);
        bindButton.setVisibility(cachedRules ? state.bindVisibility : View.GONE);
        code.setText(cachedRules ? state.code : "");
        peopleButton.setText(cachedRules ? state.people : "我邀请的人");
        rulesTitle.setVisibility(View.VISIBLE);
        rules.setVisibility(View.VISIBLE);
        rules.setText(cachedRules ? state.rules : "正在加载奖励说明…");
        card.setVisibility(View.VISIBLE);
        boolean loggedIn = userManager.isLoggedIn();
        if (loggedIn) {
            // The error argument is ignored. Balance and coin text are reread from UserDataManager
            // and TodayCoinManager rather than taken from the snapshot.
            WalletManager.refresh(requireContext(), (snapshot, error) -> {
                if (!isAdded() || binding == null || binding.getRoot() != root) return;
                ((TextView) root.findViewById(R.id.tv_balance))
                        .setText(userManager.getDisplayBalance());
                ((TextView) root.findViewById(R.id.tv_my_today_coins))
                        .setText(TodayCoinManager.getTodayCoinsText(requireContext()));
            });
        }
        List<String> activityRules = new ArrayList<>();
        List<String> invitationRules = new ArrayList<>();
        // Single-element arrays let the lambdas below write these flags.
        final boolean[] activeInvitation = {false};
        // [0]: summary / activity rules done, [1]: commission rules done.
        final boolean[] loaded = {false, false};
        // Draws nothing until both slots are done. It joins activity rules, commission rules and
        // the settlement string, numbers them from 1 and turns embedded newlines into full-width
        // commas. Example: activity ["A"] and commission ["B\nC"] give "1、A\n2、B，C\n3、" followed
        // by the settlement text.
        Runnable render = () -> {
            if (!isAdded() || binding == null || binding.getRoot() != root
                    || sequence != invitationSequence) return;
            if (!loaded[0] || !loaded[1]) return;
            List<String> all = new ArrayList<>(activityRules);
            all.addAll(invitationRules);
            all.add(getString(R.string.invitation_settlement_rule));
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < all.size(); i++) {
                if (i > 0) value.append('\n');
                value.append(i + 1).append("、")
                        .append(all.get(i).replace('\n', '，'));
            }
            rules.setText(value.toString());
            boolean revealRules = !all.isEmpty();
            rulesTitle.setVisibility(revealRules ? View.VISIBLE : View.GONE);
            rules.setVisibility(revealRules ? View.VISIBLE : View.GONE);
            // The card stays visible if the user has an invite code or there are rules to list.
            card.setVisibility(activeInvitation[0] || revealRules ? View.VISIBLE : View.GONE);
            // The snapshot is taken only after a full render, so a non-null state.rules on a later
            // call means complete text is cached.
            state.code = code.getText().toString();
            state.people = peopleButton.getText().toString();
            state.rules = rules.getText().toString();
            state.codeVisibility = codeRow.getVisibility();
            state.peopleVisibility = peopleButton.getVisibility();
            state.bindVisibility = bindButton.getVisibility();
        };
        // Logged out, both slots are marked done up front, so render can draw at once. Commission
        // rules or perk benefits that arrive later are added and trigger another render.
        if (!loggedIn) {
            loaded[0] = true;
            loaded[1] = true;
            // With cached rules the cached text stays until the perk reply replaces it.
            if (!cachedRules) render.run();
            Request request = new Request.Builder()
                    .url(ApiConstants.PERK_CONFIG)
                    .post(new FormBody.Builder()
                            .add("packagename", "com.raldetra.print")
                            .build())
                    .build();
            // The call times out after 12 seconds; on failure the displayed text stays as it is.
            SecureOkHttpClient.newBuilder()
                    .callTimeout(12, TimeUnit.SECONDS)
                    .build().newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException error) {}

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response)
                                throws IOException {
                            List<String> benefits = new ArrayList<>();
                            try (response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    JsonObject body = JsonParser.parseString(
                                            response.body().string()).getAsJsonObject();
                                    // Only code 1 counts. Other codes or a body that cannot be
                                    // parsed leave benefits empty, and that empty list still
                                    // replaces the activity rules.
                                    if (body.get("code").getAsInt() == 1) {
                                        benefits.addAll(ActivityPerkConfig.benefits(
                                                body.getAsJsonObject("data")));
                                    }
                                }
                            } catch (RuntimeException ignored) {}
                            // The result goes back to the view's thread. It is dropped if the user
                            // has logged in meanwhile, because slot 0 then belongs to the summary
                            // reply.
                            root.post(() -> {
                                if (!isAdded() || binding == null || binding.getRoot() != root
                                        || sequence != invitationSequence
                                        || userManager.isLoggedIn()) return;
                                // Clearing first makes this a replacement of slot 0 rather than an
                                // append.
                                activityRules.clear();
                                activityRules.addAll(benefits);
                                render.run();
                            });
                        }
                    });
        }
        // A cached commission config fills slot 1 synchronously. This branch does not call render
        // itself; the rules show up with the next render triggered by the perk or summary reply.
        JsonObject invitationRulesConfig = InvitationApi.cached(requireContext(),
                ApiConstants.CHECK_NUM);
        if (invitationRulesConfig != null) {
            invitationRules.addAll(InvitationCommissionRules.descriptions(invitationRulesConfig));
            loaded[1] = true;
        } else {
            InvitationCommission.load(requireContext(), commissionRules -> {
                if (!isAdded() || binding == null || binding.getRoot() != root
                        || sequence != invitationSequence) return;
                invitationRules.addAll(commissionRules);
                loaded[1] = true;
                render.run();
            });
        }
        // Everything below runs only for a logged-in user.
        if (!loggedIn) return;
        // Null data means the summary request gave nothing. With a cache the cached text stays;
        // without one, slot 0 is closed empty so commission and settlement rules still appear.
        InvitationApi.Result callback = (data, error) -> {
            if (!isAdded() || binding == null || binding.getRoot() != root
                    || sequence != invitationSequence) return;
            if (data == null) {
                if (!cachedRules) {
                    loaded[0] = true;
                    render.run();
                }
                return;
            }
            try {
                // A missing or JSON-null invite_code becomes "", which also hides the count and
                // the bind button below.
                String inviteCode = data.has("invite_code") && !data.get("invite_code").isJsonNull()
                        ? data.get("invite_code").getAsString().trim() : "";
                JsonObject rulesData = data.getAsJsonObject("rules");
                List<String> benefits = ActivityPerkConfig.benefits(rulesData);
                boolean hasCode = !inviteCode.isEmpty();
                // The count is shown only when there is a code, and negative values are clamped.
                // Example: people_count of -3 gives the label "我邀请的人（0）".
                boolean hasCount = hasCode && data.has("people_count")
                        && !data.get("people_count").isJsonNull();
                int count = hasCount ? Math.max(0, data.get("people_count").getAsInt()) : 0;
                // The bind button appears only when invite_bound is present and explicitly false.
                boolean canBind = hasCode && data.has("invite_bound")
                        && !data.get("invite_bound").isJsonNull()
                        && !data.get("invite_bound").getAsBoolean();
                // The summary is saved through UserDataManager before the widgets are updated.
                userManager.saveInvitationData(data);
                code.setText(hasCode ? "我的邀请码：" + inviteCode : "");
                activityRules.addAll(benefits);
                activeInvitation[0] = hasCode;
                peopleButton.setText("我邀请的人（" + count + "）");
                codeRow.setVisibility(hasCode ? View.VISIBLE : View.GONE);
                peopleButton.setVisibility(hasCount ? View.VISIBLE : View.GONE);
                bindButton.setVisibility(canBind ? View.VISIBLE : View.GONE);
                loaded[0] = true;
                render.run();
            } catch (RuntimeException ignored) {
                loaded[0] = true;
                render.run();
            }
        };
        // The summary request sends an empty form and is handled by the callback above.
        InvitationApi.request(requireContext(), ApiConstants.INVITATION_SUMMARY,
                new FormBody.Builder(), callback);
    }

    /**
     * Wired once per inflated view; each click reads fresh user data.
     */
    private void bindBenefitActions() {
        View root = binding.getRoot();
        root.findViewById(R.id.ll_today_coins).setOnClickListener(v -> startActivity(
                new Intent(requireContext(), TodayCoinDetailActivity.class)));
        root.findViewById(R.id.btn_withdraw).setOnClickListener(v -> startActivity(
                new Intent(requireContext(), WithdrawActivity.class)));
        root.findViewById(R.id.btn_copy_invite_code).setOnClickListener(v -> {
            // The code comes from stored user data, not from the text view. An empty string, when
            // logged out or not fetched yet, shows a hint instead of copying.
            String code = new UserDataManager(requireContext()).getInviteCode();
            if (code.isEmpty()) {
                Toast.makeText(requireContext(), "请先登录并刷新邀请码", Toast.LENGTH_SHORT).show();
                return;
            }
            ClipboardManager clipboard = (ClipboardManager) requireContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("我的邀请码", code));
            Toast.makeText(requireContext(), "邀请码已复制", Toast.LENGTH_SHORT).show();
        });
        root.findViewById(R.id.btn_invited_people).setOnClickListener(v -> {
            UserDataManager userManager = new UserDataManager(requireContext());
            if (!userManager.isLoggedIn()) {
                showLoginDialog();
                return;
            }
            startActivity(new Intent(requireContext(), InvitePeopleActivity.class));
        });
        root.findViewById(R.id.btn_bind_invitation).setOnClickListener(v -> {
            UserDataManager userManager = new UserDataManager(requireContext());
            if (!userManager.isLoggedIn()) {
                showLoginDialog();
                return;
            }
            // After binding, the dialog calls refreshProfile, which reloads the summary and so the
            // bind button's visibility.
            InvitationDialog.show((AppCompatActivity) requireActivity(), this::refreshProfile);
        });
    }

    private void refreshProfile() {
        // The invitation refresh starts first; the rest of the method fills the header from local
        // data right away.
        refreshInvitation();
        ((TextView) binding.getRoot().findViewById(R.id.tv_balance))
                .setText(new UserDataManager(requireContext()).getDisplayBalance());
        ((TextView) binding.getRoot().findViewById(R.id.tv_my_today_coins))
                .setText(TodayCoinManager.getTodayCoinsText(requireContext()));

        UserDataManager userManager = new UserDataManager(requireContext());
        binding.textProfileName.setText(userManager.isLoggedIn()
                ? userManager.getDisplayName()
                : "点击头像登录");
        // An avatar is loaded only for a logged-in user whose isAlipayLogin is false; in every
        // other case the URL is empty and the default icon is used.
        String avatarUrl = userManager.isLoggedIn() && !userManager.isAlipayLogin()
                ? normalizeWechatAvatarUrl(userManager.getHeadImgUrl())
                : "";
        if (avatarUrl.isEmpty()) {
            // Clearing cancels any pending Glide load, so a late image cannot overwrite the
            // default icon.
            Glide.with(this).clear(binding.imageAvatar);
            binding.imageAvatar.setImageResource(R.drawable.ic_profile_user);
            return;
        }

        Glide.with(this)
                .load(avatarUrl)
                .placeholder(R.drawable.ic_profile_user)
                .error(R.drawable.ic_profile_user)
                .circleCrop()
                .into(binding.imageAvatar);
    }

    private String normalizeWechatAvatarUrl(String value) {
        if (value == null) {
            return "";
        }
        String avatarUrl = value.trim();
        Uri uri = Uri.parse(avatarUrl);
        String host = uri.getHost();
        // Values with no host, such as an empty string, and values that are already https are
        // returned as trimmed.
        if (!"http".equalsIgnoreCase(uri.getScheme()) || host == null) {
            return avatarUrl;
        }
        String normalizedHost = host.toLowerCase(Locale.ROOT);
        if (!"qlogo.cn".equals(normalizedHost)
                && !normalizedHost.endsWith(".qlogo.cn")) {
            return avatarUrl;
        }
        return uri.buildUpon().scheme("https").build().toString();
    }

    /**
     * Logged-out users get the login chooser; logged-in users get the account dialog with logout
     * and delete actions.
     */
    private void showAccountDialog() {
        UserDataManager userManager = new UserDataManager(requireContext());
        if (!userManager.isLoggedIn()) {
            showLoginDialog();
            return;
        }

        AccountDialogHelper.showAccountManagement(requireContext(),
                this::confirmLogout, this::confirmDeleteAccount);
    }

    private void confirmLogout() {
        AccountDialogHelper.showLogoutConfirmation(requireContext(), () -> {
            // After the data is cleared, refreshProfile sees a logged-out user, so the account key
            // becomes "" and the cached invitation state is reset.
            new UserDataManager(requireContext()).clearUserData();
            refreshProfile();
            Toast.makeText(requireContext(), "已退出登录", Toast.LENGTH_SHORT).show();
        });
    }

    private void confirmDeleteAccount() {
        AccountDialogHelper.showDeleteConfirmation(requireContext(), this::deleteAccount);
    }

    private void deleteAccount() {
        UserDataManager userManager = new UserDataManager(requireContext());
        // The application context and user id are captured because the network callback may
        // outlive the fragment.
        Context appContext = requireContext().getApplicationContext();
        String userId = userManager.getUserId();
        // Without a user id no request is sent and no progress dialog is shown.
        if (userId.isEmpty()) {
            Toast.makeText(requireContext(), "账号信息不完整，请重新登录后重试", Toast.LENGTH_SHORT).show();
            return;
        }

        deleteProgressDialog = new ProgressDialog(requireContext());
        deleteProgressDialog.setMessage("正在注销账号...");
        deleteProgressDialog.setCancelable(false);
        ImmersiveUtil.showImmersive(deleteProgressDialog);

        Request request = new Request.Builder()
                .url(ApiConstants.DELETE_ACCOUNT)
                .post(new FormBody.Builder().add("user_id", userId).build())
                .build();
        // This client has no explicit timeout set here, unlike the perk config call.
        OkHttpClient client = SecureOkHttpClient.create();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                showDeleteResult(appContext, userId, false, "网络异常，注销失败，请稍后重试");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                boolean success = false;
                String error = "注销失败，请稍后重试";
                try (response) {
                    // An empty or non-JSON body makes JSONObject throw, which is caught and leaves
                    // success false with the default message.
                    String body = response.body() != null ? response.body().string() : "";
                    JSONObject json = new JSONObject(body);
                    // Success needs both an HTTP 2xx status and a code of 1. Otherwise the
                    // server's msg is shown if it has one.
                    success = response.isSuccessful() && json.optInt("code", 0) == 1;
                    if (!success) {
                        error = json.optString("msg", error);
                    }
                } catch (Exception ignored) {
                }
                showDeleteResult(appContext, userId, success, success ? "账号已注销" : error);
            }
        });
    }

    /**
     * OkHttp delivers callbacks on a background thread, so the work is posted to the main looper.
     * The dialog is dismissed and local data is cleared even if the fragment has gone, and only
     * the UI refresh needs an attached view.
     */
    private void showDeleteResult(Context appContext, String userId, boolean success, String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (deleteProgressDialog != null) {
                deleteProgressDialog.dismiss();
                deleteProgressDialog = null;
            }
            if (success) {
                UserDataManager manager = new UserDataManager(appContext);
                // Data is cleared only if the stored id is still the deleted one, so a different
                // account that logged in meanwhile is kept.
                if (userId.equals(manager.getUserId())) {
                    manager.clearUserData();
                }
            }
            if (!isAdded() || binding == null) return;
            refreshProfile();
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * onLoginStarted does nothing. Both success and dismissal refresh the profile, so the header
     * matches whatever state the login left behind.
     */
    private void showLoginDialog() {
        LoginDialogHelper.showLoginChoice(this, new LoginDialogHelper.LoginListener() {
            @Override
            public void onLoginStarted() {
            }

            @Override
            public void onLoginSuccess() {
                // The dialog can outlive the view, hence the null check.
                if (binding != null) {
                    refreshProfile();
                }
            }

            @Override
            public void onDismiss() {
                if (binding != null) {
                    refreshProfile();
                }
            }
        });
    }

    /**
     * The menu rows are included layouts, so their roots are made clickable and focusable before
     * the listener is set.
     */
    private void setMenuAction(View menuView, Runnable action) {
        menuView.setClickable(true);
        menuView.setFocusable(true);
        menuView.setOnClickListener(view -> action.run());
    }

    private void openPrivacyPolicy() {
        startActivity(new Intent(requireContext(), PrivacyPolicyActivity.class));
    }

    /**
     * Empties the process history store and then updates the counts that are read from it.
     */
    private void clearCache() {
        ProcessHistoryStore.clear(requireContext());
        refreshStats();
    }

    private void openProcessHistory() {
        // Navigates with no options and no check of the current destination, unlike navigateTo.
        NavController navController = Navigation.findNavController(binding.getRoot());
        navController.navigate(R.id.navigation_dashboard);
    }

    private void showContactDialog() {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_contact_us, null);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();

        dialogView.findViewById(R.id.button_contact_close).setOnClickListener(view -> dialog.dismiss());
        dialogView.findViewById(R.id.button_contact_qq).setOnClickListener(view -> {
            copyToClipboard("QQ号", "100000001");
            Toast.makeText(requireContext(), "QQ号已复制到剪贴板", Toast.LENGTH_SHORT).show();
        });
        // The ID is copied before the app is opened, so it is on the clipboard even if the launch
        // fails.
        dialogView.findViewById(R.id.button_contact_wechat).setOnClickListener(view -> {
            copyToClipboard("微信号", "example_wechat");
            Toast.makeText(requireContext(), "微信号已复制到剪贴板", Toast.LENGTH_SHORT).show();
            openWechat();
        });

        ImmersiveMode.showDialog(dialog, (AppCompatActivity) requireActivity());
    }

    private void copyToClipboard(String label, String value) {
        ClipboardManager clipboard = (ClipboardManager) requireContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, value);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Starts that package's launcher activity by its explicit class name. If the app is missing,
     * the launch throws, the exception is swallowed and nothing visible happens.
     */
    private void openWechat() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private void refreshStats() {
        // Today and total counts come from ProcessHistoryStore with unit suffixes appended; the
        // favorites count is fixed text.
        binding.textTodayCount.setText(ProcessHistoryStore.getTodayCount(requireContext()) + " 次");
        binding.textSavedCount.setText(ProcessHistoryStore.getTotalCount(requireContext()) + " 条");
        binding.textFavoriteCount.setText("0 个");
    }

    /**
     * Does nothing when the current destination is null or already the target. Otherwise it
     * navigates single-top, pops back to the start destination while saving state, and restores
     * the target's saved state.
     */
    private void navigateTo(int destinationId) {
        NavController navController = Navigation.findNavController(binding.getRoot());
        if (navController.getCurrentDestination() != null
                && navController.getCurrentDestination().getId() != destinationId) {
            NavOptions options = new NavOptions.Builder()
                    .setLaunchSingleTop(true)
                    .setRestoreState(true)
                    .setPopUpTo(navController.getGraph().getStartDestinationId(), false, true)
                    .build();
            navController.navigate(destinationId, null, options);
        }
    }

    @Override
    public void onDestroyView() {
        if (binding != null) {
            // The Glide request is cleared while the binding still exists, so the load releases
            // the ImageView before the view is torn down.
            Glide.with(this).clear(binding.imageAvatar);
        }
        super.onDestroyView();
        // Dismissing here prevents a dialog window from outliving the view; showDeleteResult then
        // finds null and skips its own dismiss.
        if (deleteProgressDialog != null) {
            deleteProgressDialog.dismiss();
            deleteProgressDialog = null;
        }
        // Nulled last, so callbacks still in flight see null and return early.
        binding = null;
    }

    /**
     * Scoped to the activity so it survives recreation of this fragment's view. account is the key
     * that guards the rest, and a non-null rules value means a complete render was saved.
     */
    public static class InvitationState extends ViewModel {
        String account;
        String code;
        String people;
        String rules;
        int codeVisibility;
        int peopleVisibility;
        int bindVisibility;
    }
}
