/*
 * Builds a personal invitation poster image that the user can save or share. After login it starts
 * three independent loads: the two commission-rate lines, a list of background templates and a QR
 * image with the invite code. It renders a 900x1440 bitmap only when a background, the QR and
 * exactly two rate lines are all present. A horizontal snapping RecyclerView shows one card per
 * template, and settling on a new card restarts background loading for that index. Load and
 * background callbacks are checked against generation counters and the account key, so results
 * from an earlier reload or account are dropped. Saving and sharing compress the current poster on
 * one worker thread while a busy flag blocks swipes and buttons.
 */
package com.raldetra.print;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raldetra.print.model.PosterQrPlacement;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.InvitationDistribution;
import com.raldetra.print.net.SecureOkHttpClient;
import com.raldetra.print.util.ImmersiveUtil;
import com.raldetra.print.util.InvitationApi;
import com.raldetra.print.util.InvitationCommission;
import com.raldetra.print.util.InvitationDailyCache;
import com.raldetra.print.util.TodayCoinManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public final class InvitePosterActivity extends AppCompatActivity {
    private RecyclerView pager;
    /**
     * background is the decoded image for the selected template, qr the decoded invite QR and
     * poster the last render; poster is null whenever no render matches the current selection,
     * which keeps save and share off.
     */
    private Bitmap background, qr, poster;
    /**
     * qrError keeps the last QR failure text so renderPoster can show it instead of a loading
     * message; owner is filled from the user id in load, and onResume only reloads once it is
     * non-empty.
     */
    private String qrError, owner = "", code = "", nickname = "打印好友", accountKey = "";
    /**
     * Day key of the last load, compared in onResume so the poster is rebuilt when the day rolls
     * over.
     */
    private String loadedDay = "";
    /**
     * busy is true while an export or share runs. ratesLoaded tells apart rates that have not
     * arrived from rates that arrived with the wrong count.
     */
    private boolean busy, ratesLoaded;
    /**
     * Outstanding requests for the QR, the template list and the current background; each is
     * cancelled on reload and on destroy.
     */
    private Call qrCall, templatesCall, imageCall;
    private final List<String> rateRules = new ArrayList<>();
    /**
     * generation rises on each load, and selectionGeneration on each background selection and each
     * load. selected is the template index on screen.
     */
    private int generation, selected, selectionGeneration;
    private final List<JsonObject> templates = new ArrayList<>();
    /**
     * backgroundCache maps a template URL to its decoded background. previewCache maps the same
     * URL to the rendered poster that the adapter shows.
     */
    private final Map<String, Bitmap> backgroundCache = bitmapCache();
    private final Map<String, Bitmap> previewCache = bitmapCache();
    private final PagerSnapHelper snap = new PagerSnapHelper();
    private final PosterAdapter previewAdapter = new PosterAdapter();
    /**
     * One thread runs background downloads, disk caching and exports in order, so a download
     * queued behind an export waits for it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Used below Android Q only; the uri is null when the picker is cancelled, and validPoster is
     * checked again because the account may change while the picker is open.
     */
    private final ActivityResultLauncher<String> saveDocument = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("image/png"), uri -> {
                if (uri != null && validPoster()) export(uri, false);
            });

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_invite_poster);
        ImmersiveUtil.applyStatusBarPaddingToContainer(findViewById(R.id.poster_header));
        pager = findViewById(R.id.poster_preview);
        pager.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        pager.setAdapter(previewAdapter);
        // Without an item animator, notifyItemChanged rebinds in place; the adapter fades new
        // posters in itself.
        pager.setItemAnimator(null);
        pager.setClipToPadding(false);
        snap.attachToRecyclerView(pager);
        // Swallows touches while busy, so the pager cannot be swiped during an export or share.
        pager.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent event) {
                return busy;
            }
        });
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView view, int dx, int dy) { transformPages(); }
            @Override public void onScrollStateChanged(@NonNull RecyclerView view, int state) {
                // Any drag or fling disables the buttons until the pager is idle again.
                if (state != RecyclerView.SCROLL_STATE_IDLE) {
                    setButtons(false);
                    return;
                }
                transformPages();
                View snapped = snap.findSnapView(view.getLayoutManager());
                // A settle during an export keeps the old selection.
                if (snapped == null || busy) return;
                int position = view.getLayoutManager().getPosition(snapped);
                if (position < 0 || position >= templates.size()) return;
                // Only a new position reloads a background; settling back on the same card just
                // re-enables the buttons if a poster exists.
                if (position != selected) {
                    selected = position;
                    showChoices();
                    selectBackground(position);
                } else if (poster != null) {
                    setButtons(true);
                }
            }
        });
        findViewById(R.id.poster_back).setOnClickListener(v -> finish());
        findViewById(R.id.poster_save).setOnClickListener(v -> save());
        findViewById(R.id.poster_share).setOnClickListener(v -> share());
        // The status line doubles as a retry button, which the error messages point to; it does
        // nothing once a poster exists.
        findViewById(R.id.poster_status).setOnClickListener(v -> { if (poster == null) load(); });
        load();
    }

    @Override protected void onResume() {
        super.onResume();
        ImmersiveUtil.keepOnlyAppTabBar(this, true, false);
        // Invitation data and caches belong to one account and one day, so a change of either
        // since the last load triggers a full reload.
        if (!owner.isEmpty() && (!accountKey.equals(TodayCoinManager.getCurrentAccountKey(this))
                || !loadedDay.equals(InvitationDailyCache.day(System.currentTimeMillis())))) load();
    }
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) ImmersiveUtil.hideNavigationBar(this);
    }

    private void load() {
        // Cancelling first keeps slow responses from the previous load from running, and
        // current(id) drops any that still arrive.
        if (qrCall != null) qrCall.cancel();
        if (templatesCall != null) templatesCall.cancel();
        if (imageCall != null) imageCall.cancel();
        // The new id is captured by every callback below; current(id) rejects results from any
        // earlier load.
        int id = ++generation;
        loadedDay = InvitationDailyCache.day(System.currentTimeMillis());
        backgroundCache.clear();
        // Bumping this makes a background download still in flight fail its pending check when it
        // completes.
        selectionGeneration++;
        // All render inputs are reset so renderPoster can never combine old and new data.
        poster = null; background = null; qr = null; qrError = null; ratesLoaded = false;
        rateRules.clear();
        templates.clear(); previewCache.clear(); ((LinearLayout) findViewById(R.id.poster_background_choices)).removeAllViews();
        previewAdapter.notifyDataSetChanged(); setButtons(false);
        UserDataManager userData = new UserDataManager(this); owner = userData.getUserId();
        accountKey = TodayCoinManager.getCurrentAccountKey(this);
        // When logged out, loading stops here with everything already cleared, so the buttons stay
        // disabled.
        if (!userData.isLoggedIn()) { status("登录后可生成专属邀请海报"); return; }
        status("正在加载海报背景和邀请二维码…");
        InvitationCommission.load(this, rates -> {
            if (!current(id)) return;
            rateRules.clear(); rateRules.addAll(rates); ratesLoaded = true;
            // renderPoster returns early until the background and QR also exist, so the three
            // loads may finish in any order.
            renderPoster();
        });
        templatesCall = InvitationApi.request(this, ApiConstants.INVITE_POSTER_BACKGROUNDS,
                new FormBody.Builder(), (data, message) -> {
            if (!current(id)) return;
            try {
                if (data == null) throw new IllegalArgumentException();
                JsonArray items = data.getAsJsonArray("items");
                // A missing "items" array or a non-object element throws here and is reported as a
                // background failure.
                for (JsonElement item : items) templates.add(item.getAsJsonObject());
                if (templates.isEmpty()) throw new IllegalArgumentException();
                // Keeps the previous card when the new list is long enough; for example selected 5
                // with 3 templates becomes 2.
                selected = Math.min(selected, templates.size() - 1);
                previewAdapter.notifyDataSetChanged(); pager.scrollToPosition(selected); showChoices(); selectBackground(selected);
            } catch (RuntimeException ignored) {
                status("背景加载失败，点击此处重试");
            }
        });
        qrCall = InvitationApi.request(this, ApiConstants.INVITE_POSTER_QRCODE, new FormBody.Builder(), (data, message) -> {
            if (!current(id)) return;
            try {
                if (data == null) {
                    qrError = message == null ? "二维码加载失败，点击此处重试" : message + "，点击重试";
                    status(qrError);
                    return;
                }
                // A missing download URL becomes an empty string, which validDownloadUrl then
                // judges.
                String downloadUrl = data.has("download_url") ? data.get("download_url").getAsString() : "";
                if (!InvitationDistribution.validDownloadUrl(downloadUrl)) {
                    qrError = "邀请下载地址配置异常，请联系管理员";
                    status(qrError);
                    return;
                }
                code = data.get("invite_code").getAsString().trim();
                // The invite code must be 1 to 64 ASCII letters or digits; anything else is
                // treated as a QR failure.
                if (!code.matches("[A-Za-z0-9]{1,64}")) throw new IllegalArgumentException();
                nickname = data.has("nickname") ? data.get("nickname").getAsString() : "打印好友";
                String encoded = data.get("img").getAsString();
                // The encoded text is capped before decoding so a huge payload is rejected before
                // any bytes are allocated for it.
                if (encoded.length() > 4_194_304) throw new IllegalArgumentException();
                // Strip a data-URI prefix such as "data:image/png;base64,"
                int comma = encoded.indexOf(',');
                if (comma >= 0) encoded = encoded.substring(comma + 1);
                // The QR is decoded with its longer side at most 1024 px. Base64.decode throws
                // IllegalArgumentException on bad input, which the catch below turns into a retry
                // message.
                qr = decodeImage(Base64.decode(encoded, Base64.DEFAULT), 1024);
                if (qr == null) throw new IllegalArgumentException();
                renderPoster();
            } catch (RuntimeException ignored) {
                qrError = "二维码加载失败，点击此处重试";
                status(qrError);
            }
        });
    }
    private boolean current(int id) {
        // Also false once the activity is finishing or destroyed, or when the signed-in account
        // has changed.
        return id == generation && !isFinishing() && !isDestroyed()
                && accountKey.equals(TodayCoinManager.getCurrentAccountKey(this));
    }

    private void showChoices() {
        LinearLayout choices = findViewById(R.id.poster_background_choices);
        choices.removeAllViews();
        if (templates.isEmpty()) return;
        // Show at most seven dots, keeping the selected one near the middle
        int start = Math.max(0, Math.min(selected - 3, templates.size() - 7));
        for (int i = start; i < Math.min(templates.size(), start + 7); i++) {
            FrameLayout slot = new FrameLayout(this);
            // Each template must carry a "name" string.
            slot.setContentDescription("选择" + templates.get(i).get("name").getAsString());
            View dot = new View(this);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(i == selected ? Color.WHITE : 0x66FFFFFF);
            drawable.setCornerRadius(dp(4));
            dot.setBackground(drawable);
            slot.addView(dot, new FrameLayout.LayoutParams(dp(6), dp(6), Gravity.CENTER));
            choices.addView(slot, new LinearLayout.LayoutParams(dp(20), dp(30)));
            int position = i;
            // Tapping a dot only scrolls; the scroll listener then does the actual selection when
            // the pager settles.
            slot.setOnClickListener(v -> { if (!busy) pager.smoothScrollToPosition(position); });
        }
    }

    private void selectBackground(int index) {
        if (imageCall != null) imageCall.cancel();
        // Both counters are captured so the completion can tell whether a reload or a later
        // selection has replaced this request.
        int generationAtStart = generation;
        int pending = ++selectionGeneration;
        // Clearing poster disables save and share until this background is rendered; the rebind
        // shows any preview already cached for the card.
        poster = null; background = null; setButtons(false);
        previewAdapter.notifyItemChanged(index);
        status("正在加载海报背景…");
        try {
            String url = templates.get(index).get("url").getAsString();
            Uri uri = Uri.parse(url);
            // Only https URLs with a host are accepted; anything else, or a missing "url", is
            // reported as an invalid configuration.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) throw new IllegalArgumentException();
            Bitmap cached = backgroundCache.get(url);
            // A background cached in memory renders at once, with no request.
            if (cached != null) { background = cached; renderPoster(); return; }
            // The call is built here but run on the worker, and stored so the next selection or
            // load can cancel it.
            Call request = SecureOkHttpClient.create().newCall(new Request.Builder().url(url).build());
            imageCall = request;
            worker.execute(() -> {
                Bitmap image = loadBackground(request, url);
                runOnUiThread(() -> {
                    // Dropped if a reload, an account switch or another selection happened while
                    // it was loading.
                    if (!current(generationAtStart) || pending != selectionGeneration) return;
                    if (image == null) {
                        status("背景加载失败，点击此处重试");
                        return;
                    }
                    // Only successful images are cached, so a failed URL is fetched again on
                    // retry.
                    backgroundCache.put(url, image);
                    background = image;
                    renderPoster();
                });
            });
        } catch (RuntimeException ignored) {
            status("背景配置无效，点击此处重试");
        }
    }
    // Uses today's disk copy when present, otherwise downloads and caches the background
    private Bitmap loadBackground(Call request, String url) {
        File dir = new File(getCacheDir(), "poster_backgrounds");
        // The file name hashes the account key with the URL, so accounts never share a cached
        // background.
        File cached = new File(dir, InvitationDailyCache.hash(accountKey + "|" + url) + ".jpg");
        try {
            // Only a file last modified on today's day key is used; older copies are downloaded
            // again and overwritten.
            if (cached.isFile() && InvitationDailyCache.day(cached.lastModified())
                    .equals(InvitationDailyCache.day(System.currentTimeMillis()))) {
                try (InputStream input = new FileInputStream(cached)) {
                    Bitmap image = decodeImage(imageBytes(input), 2048);
                    if (image != null) return image;
                }
            }
        } catch (Exception ignored) {
        }
        try (Response response = request.execute()) {
            // Rejects a declared length above 12 MiB; an unknown length of -1 passes here and is
            // capped while reading by imageBytes.
            if (!response.isSuccessful() || response.body() == null
                    || response.body().contentLength() > 12_582_912L) return null;
            byte[] data;
            try (InputStream input = response.body().byteStream()) {
                data = imageBytes(input);
            }
            Bitmap image = decodeImage(data, 2048);
            try {
                if (image != null && (dir.exists() || dir.mkdirs())) {
                    // The bytes go to a .tmp file that is then renamed, so a partial write never
                    // carries the cached name.
                    File file = new File(dir, cached.getName() + ".tmp");
                    try (OutputStream output = new FileOutputStream(file)) { output.write(data); }
                    file.renameTo(cached);
                }
            } catch (Exception ignored) {
            }
            // Null when decoding failed, which the caller reports as a background failure.
            return image;
        } catch (Exception ignored) {
            return null;
        }
    }
    private byte[] imageBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int read;
        while ((read = input.read(data)) != -1) {
            // Throws as soon as the running total would pass 12 MiB, the same limit as the header
            // check.
            if (output.size() + read > 12_582_912) throw new IOException("Image too large");
            output.write(data, 0, read);
        }
        return output.toByteArray();
    }

    private void transformPages() {
        float center = pager.getWidth() / 2f;
        // Before layout the width is zero, and dividing by it below would give no usable offset.
        if (center <= 0) return;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Offset is the card centre's distance from the pager centre in pager widths; with a
            // 1000 px pager and a card centred at 1500, offset 0.5 gives scale 0.965, rotationY -4
            // degrees and alpha 0.94.
            float offset = (page.getLeft() + page.getWidth() / 2f - center) / pager.getWidth();
            float distance = Math.min(1f, Math.abs(offset));
            page.setCameraDistance(dp(1800));
            page.setScaleX(1f - distance * 0.07f);
            page.setScaleY(1f - distance * 0.07f);
            page.setRotationY(offset * -8f);
            page.setAlpha(1f - distance * 0.12f);
        }
    }


    private Bitmap decodeImage(byte[] data, int limit) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the size and allocates no pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // Unreadable data and images wider or taller than 8192 px are rejected before full
        // decoding.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 8192 || bounds.outHeight > 8192) return null;
        bounds.inSampleSize = 1;
        // Doubles the sample size until the longer side fits; 3000 px with limit 1024 goes 1, 2, 4
        // and decodes at about 750 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > limit) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    }

    private void renderPoster() {
        // Returns silently until both a background and templates exist, and after that reports
        // which input is still missing.
        if (background == null || templates.isEmpty()) return;
        if (qr == null) { status(qrError == null ? "正在加载邀请二维码…" : qrError); return; }
        if (!ratesLoaded) { status("正在加载账号邀请收益比例…"); return; }
        if (rateRules.size() != 2) { status("邀请收益比例加载失败，点击此处重试"); return; }
        try {
            poster = drawPoster(code);
            // Stored under the template URL, the key the adapter uses to find the preview for each
            // card.
            previewCache.put(templates.get(selected).get("url").getAsString(), poster);
            previewAdapter.notifyItemChanged(selected);
            status("左右滑动选择背景，保存或分享当前海报");
            setButtons(true);
        } catch (RuntimeException ignored) { status("海报配置异常，点击此处重试"); }
    }

    private Bitmap drawPoster(String invitationCode) {
        // A fixed 10:16 canvas; the background is stretched to fill it whatever its own aspect
        // ratio.
        Bitmap bitmap = Bitmap.createBitmap(900, 1440, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(background, null, new Rect(0, 0, 900, 1440), paint);
        JsonObject template = templates.get(selected);
        // parseColor throws IllegalArgumentException on a malformed colour, which renderPoster
        // catches.
        int accent = Color.parseColor(template.get("accent").getAsString());
        label(canvas, paint, getString(R.string.app_name), 450, 133, 54, accent, true);
        label(canvas, paint, "看广告赚金币", 450, 284, 76, accent, true);
        label(canvas, paint, "邀请好友，共享收益", 450, 364, 42, accent, false);
        // Centre the text block on the content area found in the background's middle column
        int[] column = new int[background.getHeight()];
        background.getPixels(column, 0, 1, background.getWidth() / 2, 0, 1, background.getHeight());
        // contentCenter's result is used as a fraction of the height and scaled to the 1440 px
        // canvas.
        float contentY = PosterQrPlacement.contentCenter(column) * 1440;
        String[] lines = {rateRules.get(0), rateRules.get(1), "我的邀请码", invitationCode, "扫码安装，登录后自动绑定"};
        float[] sizes = {35, 35, 40, 100, 36};
        float[] gaps = {18, 28, 10, 24, 0};
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(100);
        // Shrinks the invite code by 1 px steps until it is at most 650 px wide or reaches 24 px.
        while (paint.measureText(invitationCode) > 650 && paint.getTextSize() > 24) {
            paint.setTextSize(paint.getTextSize() - 1);
        }
        sizes[3] = paint.getTextSize();
        // The gap after each line is added only before the next one, so the block height leaves
        // out the trailing gap.
        float height = 0, previousGap = 0;
        for (int i = 0; i < lines.length; i++) {
            paint.setTextSize(sizes[i]);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            height += metrics.descent - metrics.ascent + previousGap;
            previousGap = gaps[i];
        }
        // Puts the top of the text block half its height above the detected content centre.
        float top = contentY - height / 2;
        for (int i = 0; i < lines.length; i++) {
            paint.setTextSize(sizes[i]);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Rate lines and the code use the template accent in bold; the heading and hint use a
            // fixed muted colour.
            int color = i < 2 || i == 3 ? accent : 0xFF8B786D;
            // Ascent is negative, so top minus ascent is the baseline that puts the glyph tops at
            // top.
            label(canvas, paint, lines[i], 450, top - metrics.ascent, sizes[i], color, i < 2 || i == 3);
            top += metrics.descent - metrics.ascent + gaps[i];
        }
        JsonArray slot = template.getAsJsonArray("qr");
        // Slot values are fractions of the poster width and height.
        float qrX = slot.get(0).getAsFloat() * 900, qrY = slot.get(1).getAsFloat() * 1440;
        float qrW = slot.get(2).getAsFloat() * 900, qrH = slot.get(3).getAsFloat() * 1440;
        // The template slot must lie in the lower right, start at x 500 and y 1000 or beyond, be
        // at least 140 px each way and stay on the canvas.
        if (qrX < 500 || qrY < 1000 || qrW < 140 || qrH < 140 || qrX + qrW > 900 || qrY + qrH > 1440) {
            throw new IllegalArgumentException();
        }
        RectF detectedFrame = findQrFrame(background);
        if (detectedFrame != null) {
            // When a white frame is found, the QR becomes a square of 86 percent of the frame's
            // shorter side, centred in the frame, overriding the template slot.
            qrW = Math.min(detectedFrame.width(), detectedFrame.height()) * 0.86f;
            qrH = qrW;
            qrX = detectedFrame.centerX() - qrW / 2;
            qrY = detectedFrame.centerY() - qrH / 2;
        }
        // Filtering is off while drawing the QR so scaled modules keep hard edges for scanning.
        paint.setFilterBitmap(false);
        canvas.drawBitmap(qr, null, new RectF(qrX, qrY, qrX + qrW, qrY + qrH), paint);
        paint.setFilterBitmap(true);
        float textLeft = 152;
        // Nickname and code lines sit between x 152 and 36 px left of the QR; with qrX 600 the
        // width is 412 px.
        float textWidth = Math.max(1, qrX - textLeft - 36);
        paint.setTextSize(42);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        String userText = TextUtils.ellipsize(nickname, new TextPaint(paint), textWidth,
                TextUtils.TruncateAt.END).toString();
        Paint.FontMetrics userMetrics = paint.getFontMetrics();
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(38);
        String codeLine = "邀请码：" + invitationCode;
        while (paint.measureText(codeLine) > textWidth && paint.getTextSize() > 24) {
            paint.setTextSize(paint.getTextSize() - 1);
        }
        String codeText = TextUtils.ellipsize(codeLine, new TextPaint(paint), textWidth,
                TextUtils.TruncateAt.END).toString();
        float codeSize = paint.getTextSize();
        Paint.FontMetrics codeMetrics = paint.getFontMetrics();
        float userHeight = userMetrics.descent - userMetrics.ascent;
        float codeHeight = codeMetrics.descent - codeMetrics.ascent;
        // Centres the two lines, with a 14 px gap between them, on the QR's vertical centre.
        float textTop = qrY + qrH / 2 - (userHeight + 14 + codeHeight) / 2;
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(accent);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(42);
        canvas.drawText(userText, textLeft, textTop - userMetrics.ascent, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(codeSize);
        canvas.drawText(codeText, textLeft, textTop + userHeight + 14 - codeMetrics.ascent, paint);
        return bitmap;
    }

    // Looks for a white QR frame in the lower-right area of the background, in poster coordinates
    private RectF findQrFrame(Bitmap image) {
        // Searches from 58 percent across and 75 percent down; a 1080x1728 background gives start
        // (626, 1296) and a 432x415 region.
        int startX = Math.round(image.getWidth() * 0.58f);
        int startY = Math.round(image.getHeight() * 0.75f);
        int width = Math.min(Math.round(image.getWidth() * 0.40f), image.getWidth() - startX);
        int height = Math.min(Math.round(image.getHeight() * 0.24f), image.getHeight() - startY);
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, startX, startY, width, height);
        // Bounds are read as left, top, right and bottom within the searched region.
        int[] bounds = PosterQrPlacement.whiteFrame(pixels, width, height);
        if (bounds == null) return null;
        // Converts background pixels to the 900x1440 poster space used by drawPoster.
        return new RectF((startX + bounds[0]) * 900f / image.getWidth(),
                (startY + bounds[1]) * 1440f / image.getHeight(),
                (startX + bounds[2]) * 900f / image.getWidth(),
                (startY + bounds[3]) * 1440f / image.getHeight());
    }

    private void label(Canvas canvas, Paint paint, String text, float centerX, float y,
                       float size, int color, boolean bold) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        // Sets size, colour, alignment and weight on the shared paint each time, so later callers
        // must set their own.
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL));
        canvas.drawText(text, centerX, y, paint);
    }
    private boolean validPoster() {
        // A missing poster or an account switch triggers a reload, and the caller aborts its
        // action.
        if (poster == null || !accountKey.equals(TodayCoinManager.getCurrentAccountKey(this))) {
            load();
            return false;
        }
        return true;
    }

    private void save() {
        if (busy || !validPoster()) return;
        // Below Android Q the user picks a location through the document picker; from Q on, an
        // entry is inserted into Pictures/Print directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            saveDocument.launch("图灵盒子_邀请海报.png");
            return;
        }
        ContentValues values = new ContentValues();
        // The timestamp keeps repeated saves from reusing one display name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "图灵盒子_邀请海报_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Print");
        // The entry stays pending, hidden from other apps, until export clears the flag after
        // writing.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        try {
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException();
            export(uri, true);
        } catch (RuntimeException e) { toast("保存失败，请稍后重试"); }
    }

    private void export(Uri uri, boolean pendingInsert) {
        // The poster is captured before handing off, so a reload during the write cannot change
        // what is written.
        Bitmap image = poster;
        busy = true; setButtons(false);
        worker.execute(() -> {
            boolean saved = false;
            try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                if (output == null || !image.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException();
                if (pendingInsert && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    getContentResolver().update(uri, values, null, null);
                }
                saved = true;
            } catch (Exception e) {
                // A failed write removes the pending entry so no empty image is left behind.
                if (pendingInsert) getContentResolver().delete(uri, null, null);
            }
            boolean success = saved;
            runOnUiThread(() -> {
                // busy is cleared before the lifecycle check so it never stays set.
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                // A reload during the export has cleared the poster, so nothing is left to act on.
                setButtons(poster != null);
                toast(success ? (pendingInsert ? "海报已保存到相册" : "海报已保存") : "保存失败，请重试");
            });
        });
    }

    private void share() {
        if (busy || !validPoster()) return;
        Bitmap image = poster;
        busy = true; setButtons(false);
        worker.execute(() -> {
            try {
                File directory = new File(getCacheDir(), "invitation_posters");
                if (!directory.exists() && !directory.mkdirs()) throw new IOException();
                // Each share gets a fresh random name, so an earlier shared file is never
                // overwritten.
                File file = new File(directory, "invitation_" + UUID.randomUUID() + ".png");
                try (OutputStream output = new FileOutputStream(file)) {
                    if (!image.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException();
                }
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws and the share reports failure.
                Uri uri = FileProvider.getUriForFile(this, "com.raldetra.print.invitation.files", file);
                runOnUiThread(() -> {
                    busy = false;
                    if (isFinishing() || isDestroyed()) return;
                    setButtons(poster != null);
                    Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The ClipData carries the uri so the read grant reaches whichever app is
                    // picked in the chooser.
                    send.setClipData(ClipData.newRawUri("邀请海报", uri));
                    try { startActivity(Intent.createChooser(send, "分享邀请海报")); }
                    catch (RuntimeException e) { toast("暂无可用的分享应用，请先保存图片"); }
                });
            } catch (Exception e) {
                // Any failure writing the file or building the uri clears busy and lets the user
                // try again.
                runOnUiThread(() -> { busy = false; if (!isDestroyed()) { setButtons(poster != null); toast("分享失败，请重试"); } });
            }
        });
    }

    private void setButtons(boolean ready) {
        // The buttons are enabled only when asked and the pager is idle; disabled ones are shown
        // at half opacity.
        boolean enabled = ready && pager.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
        for (int id : new int[]{R.id.poster_save, R.id.poster_share}) {
            View button = findViewById(id); button.setEnabled(enabled); button.setAlpha(enabled ? 1f : 0.5f);
        }
    }
    private void status(String message) { ((TextView) findViewById(R.id.poster_status)).setText(message); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    // Access-ordered map that keeps only the three most recently used bitmaps
    private static Map<String, Bitmap> bitmapCache() {
        return new LinkedHashMap<String, Bitmap>(4, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                return size() > 3;
            }
        };
    }
    private static class PosterHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView placeholder;
        /**
         * URL of the poster currently shown, empty while the placeholder shows, so the fade-in
         * runs only when a new poster appears.
         */
        String boundUrl = "";
        PosterHolder(View itemView, ImageView image, TextView placeholder) {
            super(itemView);
            this.image = image;
            this.placeholder = placeholder;
        }
    }

    private class PosterAdapter extends RecyclerView.Adapter<PosterHolder> {
        @NonNull @Override public PosterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout card = new FrameLayout(InvitePosterActivity.this);
            card.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            card.setClipChildren(false);
            card.setClipToPadding(false);
            ImageView image = new ImageView(InvitePosterActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setBackgroundColor(Color.WHITE);
            image.setElevation(dp(10));
            image.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(10));
                }
            });
            image.setClipToOutline(true);
            // The image starts at 1x1 and is resized by the layout listener below once the card
            // has a size.
            card.addView(image, new FrameLayout.LayoutParams(1, 1, Gravity.CENTER));
            // Fit a 10:16 poster inside the card
            card.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // At density 1, a 1000x1800 px card gives width min(980, 1110) = 980 and height
                // 1568.
                int width = Math.max(1, Math.min(card.getWidth() - dp(20), Math.round((card.getHeight() - dp(24)) * 0.625f)));
                int height = Math.round(width * 1.6f);
                // Layout params are replaced only when the size changes, which avoids triggering
                // another layout pass each time.
                if (image.getLayoutParams().width != width || image.getLayoutParams().height != height) {
                    image.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
                }
            });
            TextView placeholder = new TextView(InvitePosterActivity.this);
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(0xFFFFF0E4);
            placeholder.setTextSize(14);
            placeholder.setText("正在加载海报背景…");
            card.addView(placeholder, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new PosterHolder(card, image, placeholder);
        }
        @Override public void onBindViewHolder(@NonNull PosterHolder holder, int position) {
            // A template without a url or name binds as a placeholder card; selectBackground
            // reports it as an invalid configuration.
            JsonObject template = templates.get(position);
            String url = template.has("url") && !template.get("url").isJsonNull() ? template.get("url").getAsString() : "";
            Bitmap image = previewCache.get(url);
            holder.image.setImageBitmap(image);
            holder.image.setVisibility(image == null ? View.INVISIBLE : View.VISIBLE);
            if (image != null && !url.equals(holder.boundUrl)) {
                holder.image.setAlpha(0f);
                holder.image.animate().alpha(1f).setDuration(220).start();
            }
            holder.boundUrl = image == null ? "" : url;
            // Posted so the rebound card gets its scale and rotation after it has been laid out.
            pager.post(InvitePosterActivity.this::transformPages);
            holder.placeholder.setVisibility(image == null ? View.VISIBLE : View.GONE);
            holder.image.setContentDescription((template.has("name") && !template.get("name").isJsonNull()
                    ? template.get("name").getAsString() : "") + "邀请海报");
        }
        @Override public int getItemCount() { return templates.size(); }
    }

    @Override protected void onDestroy() {
        if (qrCall != null) qrCall.cancel();
        if (templatesCall != null) templatesCall.cancel();
        if (imageCall != null) imageCall.cancel();
        // shutdown lets queued work finish; its UI callbacks check whether the activity is
        // finishing or destroyed before touching views.
        worker.shutdown();
        super.onDestroy();
    }
}
