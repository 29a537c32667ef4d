/*
 * Records ad lifecycle stages as JSON events and uploads them to a server in batches. A Session,
 * registered under an event id by begin, stamps each stage with shared identity fields, a sequence
 * number and timing. It then hands the event to enqueue, which writes it to an AdTraceStore on the
 * single WORKER thread. Writes and flush schedule drain, which prunes, reads one batch and posts
 * it; only when the server accepts the batch are its files deleted and the next drain scheduled,
 * while failures keep the files and back off. The static scheduling, backoff and upload fields are
 * changed only inside WORKER tasks, and nothing is written or sent without privacy consent.
 */
package com.raldetra.print.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raldetra.print.SmokeApplication;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.diagnostics.ErrorLogPolicy;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;
import com.raldetra.print.util.InvitationDailyCache;
import com.raldetra.print.util.PrivacyConsentManager;
import com.windmill.sdk.WMAdSourceStatusListener;
import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.reward.WMRewardInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Durable ad-trace collection with sequential, bounded, whole-batch upload. */
public final class AdTrace {
    /**
     * One thread runs every store write, drain and upload-result task, which keeps the static
     * scheduling and backoff fields below confined to that thread.
     */
    private static final ScheduledThreadPoolExecutor WORKER =
            new ScheduledThreadPoolExecutor(1);
    /**
     * Live sessions by event id in insertion order, capped at 128 by begin and guarded by the
     * class lock that begin and find hold.
     */
    private static final Map<String, Session> SESSIONS = new LinkedHashMap<>();
    private static OkHttpClient client;
    /**
     * Pending drain task, if any; schedule declines to queue another while this one is not done.
     */
    private static ScheduledFuture<?> scheduled;
    /**
     * Consecutive failed uploads, capped at 6, which sets the backoff length in uploadFailed.
     */
    private static int failures;
    /**
     * elapsedRealtime before which drain will not upload; 0 means no backoff is in force.
     */
    private static long retryAt;
    /**
     * True from sending a request until its outcome is handled, so a drain firing in between
     * returns without sending a second batch.
     */
    private static boolean uploading;

    private AdTrace() { }

    /**
     * Evicts the oldest inserted session once 128 are held, then registers the new one. Reusing an
     * existing id replaces its session, but LinkedHashMap keeps that key's original position in
     * the eviction order.
     */
    public static synchronized Session begin(
            Context context, String eventId, String type,
            String placement, String bannerSignature) {
        Session session = new Session(context.getApplicationContext(),
                eventId, type, placement, bannerSignature);
        if (SESSIONS.size() >= 128) {
            SESSIONS.remove(SESSIONS.keySet().iterator().next());
        }
        SESSIONS.put(eventId, session);
        return session;
    }

    public static synchronized Session find(String eventId) {
        return SESSIONS.get(eventId);
    }

    /**
     * Stages for unknown or already evicted event ids are silently dropped.
     */
    public static void event(String eventId, String stage, AdInfo info) {
        Session session = find(eventId);
        if (session != null) session.event(stage, info);
    }

    public static void failure(String eventId, String stage,
            WindMillError error) {
        Session session = find(eventId);
        if (session != null) session.failure(stage, error);
    }

    /**
     * Runs schedule on WORKER so the scheduling fields are only touched there, asking for a drain
     * about one second out.
     */
    public static void flush(Context context) {
        Context app = context.getApplicationContext();
        WORKER.execute(() -> schedule(app, 1000L));
    }

    /**
     * Queues drain unless one is already pending, in which case this request is dropped even if it
     * asked for an earlier time. The delay is stretched to the end of any backoff: with delay 2000
     * and retryAt 8000 ms ahead, drain runs in 8000 ms.
     */
    private static void schedule(Context context, long delay) {
        if (scheduled != null && !scheduled.isDone()) return;
        long due = Math.max(delay, retryAt - SystemClock.elapsedRealtime());
        scheduled = WORKER.schedule(() -> {
            // Cleared before draining so drain and its result tasks can queue the next run.
            scheduled = null;
            drain(context);
        }, Math.max(0L, due), TimeUnit.MILLISECONDS);
    }

    /**
     * Each call returns a fresh store over the same directory under the app files dir, named with
     * InvitationDailyCache.hash of the API host string.
     */
    private static AdTraceStore store(Context context) {
        return new AdTraceStore(new File(context.getFilesDir(),
                "pending_ad_traces_" + InvitationDailyCache.hash(
                        "https://api.service.example")));
    }

    /**
     * Consent is checked on the caller's thread, and the write happens later on WORKER. Files that
     * append removed for age or capacity are added to the dropped total; if the write itself
     * fails, this event counts as one dropped. A successful write asks for a drain in two seconds.
     */
    private static void enqueue(Context context, JsonObject event) {
        if (!PrivacyConsentManager.hasConsent(context)) return;
        WORKER.execute(() -> {
            try {
                long removed = store(context)
                        .append(event, System.currentTimeMillis());
                recordDropped(context, removed);
                schedule(context, 2000L);
            } catch (Exception error) {
                recordDropped(context, 1L);
                Log.w("AdTrace", "Cannot persist trace", error);
            }
        });
    }

    /**
     * Adds removed to a persisted running total, and zero or negative counts change nothing;
     * commit writes synchronously on the calling WORKER task.
     */
    private static void recordDropped(Context context, long removed) {
        if (removed <= 0) return;
        SharedPreferences preferences = context.getSharedPreferences(
                "ad_trace_health", Context.MODE_PRIVATE);
        long total = preferences.getLong("dropped", 0L) + removed;
        preferences.edit().putLong("dropped", total).commit();
    }

    /**
     * Uploads at most one batch per run. It returns without consent or while a request is in
     * flight, and reschedules itself if the backoff window has not ended yet.
     */
    private static void drain(Context context) {
        if (!PrivacyConsentManager.hasConsent(context) || uploading) return;
        if (SystemClock.elapsedRealtime() < retryAt) {
            schedule(context, 1000L);
            return;
        }
        try {
            AdTraceStore outbox = store(context);
            // Expired files are removed before batching, so events older than MAX_AGE_MS are not
            // sent and are counted as dropped.
            recordDropped(context, outbox.prune(System.currentTimeMillis()));
            AdTraceStore.Batch batch = outbox.batch();
            // An empty outbox ends the cycle with nothing scheduled; the next enqueue or flush
            // starts it again.
            if (batch.events.size() == 0) return;

            JsonObject envelope = new JsonObject();
            envelope.addProperty("schema", "words.ad_trace.v1");
            // Only recordDropped writes this value and it only adds, so each envelope carries a
            // running total, not a per-batch count.
            envelope.addProperty("dropped_events_total",
                    context.getSharedPreferences("ad_trace_health",
                            Context.MODE_PRIVATE).getLong("dropped", 0L));
            envelope.add("events", batch.events);
            // Built on the first upload and reused afterwards, with a 45 second limit on the whole
            // call.
            if (client == null) {
                client = SecureOkHttpClient.newBuilder()
                        .callTimeout(45, TimeUnit.SECONDS).build();
            }
            Request request = new Request.Builder()
                    .url(ApiConstants.AD_TRACE_UPLOAD)
                    .post(new FormBody.Builder()
                            .add("payload", envelope.toString()).build())
                    .build();
            // Set before the asynchronous call so any drain that runs before the callback arrives
            // returns early.
            uploading = true;
            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException error) {
                    // A network failure keeps the batch on disk and hands the backoff back to
                    // WORKER.
                    WORKER.execute(() -> uploadFailed(context));
                }
                @Override
                public void onResponse(Call call, Response response) {
                    boolean accepted = false;
                    // try-with-resources closes the response on every path, and any exception
                    // while reading or judging the body leaves accepted false, which is handled as
                    // a failure.
                    try (Response closed = response) {
                        accepted = closed.isSuccessful()
                                && closed.body() != null
                                && ErrorLogPolicy.uploadAccepted(
                                        closed.body().string());
                    } catch (Exception ignored) {
                    }
                    // Copied into an effectively final local because accepted is reassigned and so
                    // cannot be captured by the lambda.
                    boolean success = accepted;
                    WORKER.execute(() -> {
                        if (!success) {
                            uploadFailed(context);
                            return;
                        }
                        // Deletes exactly the files that were sent, resets backoff and drains
                        // again in two seconds, so a backlog empties one batch at a time. Files
                        // that could not be deleted stay in the outbox for a later batch.
                        try {
                            outbox.acknowledge(batch);
                            uploading = false;
                            failures = 0;
                            retryAt = 0;
                            schedule(context, 2000L);
                        } catch (Exception error) {
                            uploadFailed(context);
                        }
                    });
                }
            });
        } catch (Exception error) {
            // Errors while pruning or reading the batch, such as an unparsable file, take the same
            // backoff path as a failed upload.
            uploadFailed(context);
        }
    }

    /**
     * Backoff doubles with each failure from 10 seconds: failures 1 gives 5000<<1 = 10000 ms, 5
     * gives 160000 ms, and 6 would give 320000 ms but is capped at 300000 ms. The retry goes
     * through schedule, whose delay is stretched to reach retryAt.
     */
    private static void uploadFailed(Context context) {
        uploading = false;
        failures = Math.min(failures + 1, 6);
        retryAt = SystemClock.elapsedRealtime()
                + Math.min(5L * 60L * 1000L, 5000L << failures);
        Log.w("AdTrace", "Trace upload deferred");
        schedule(context, 1000L);
    }

    /**
     * Flattens the SDK's AdInfo into a JSON object; a null info yields only available=false, so
     * every compared field reads as unknown.
     */
    public static JsonObject snapshot(AdInfo info) {
        JsonObject object = new JsonObject();
        if (info == null) {
            object.addProperty("available", false);
            return object;
        }
        object.addProperty("available", true);
        object.addProperty("placement_id", info.getPlacementId());
        object.addProperty("network_id", info.getNetworkId());
        object.addProperty("network_name", info.getNetworkName());
        object.addProperty("network_placement_id",
                info.getNetworkPlacementId());
        object.addProperty("source_index", info.getAdSourceIndex());
        object.addProperty("load_id", info.getLoadId());
        object.addProperty("ecpm", info.geteCPM());
        object.addProperty("currency", info.getCurrency());
        object.addProperty("bid_type", info.getBidType());
        object.addProperty("header_bidding", info.isHeaderBidding());
        object.addProperty("ad_id", info.getAdid());
        object.addProperty("creative_id", info.getCrid());
        object.addProperty("group_id", info.getGroupId());
        object.addProperty("rule_id", info.getRuleId());
        object.addProperty("sdk_user_id", info.getUserId());
        return object;
    }

    /**
     * Null becomes an empty string, and longer text keeps its first 2000 UTF-16 chars, so a
     * 2500-char message is cut to 2000.
     */
    private static String limited(String value) {
        if (value == null) return "";
        return value.substring(0, Math.min(value.length(), 2000));
    }

    /**
     * VPN is checked first, so a VPN running over Wi-Fi reports vpn. Missing capabilities mean
     * offline, and any runtime exception from the system service yields unknown.
     */
    private static String networkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager == null ? null
                    : manager.getNetworkCapabilities(
                            manager.getActiveNetwork());
            if (capabilities == null) return "offline";
            if (capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN)) {
                return "vpn";
            }
            if (capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            return "other";
        } catch (RuntimeException ignored) {
            return "unknown";
        }
    }
    /**
     * Turns every stage of one ad request into an event built on a shared base of identity fields.
     * As the SDK's per-source status listener it also times each source's bid or load phase from
     * its start callback to its outcome.
     */
    public static final class Session implements WMAdSourceStatusListener {
        private final Context context;
        /**
         * Copied into every event and written only by the constructor.
         */
        private final JsonObject base = new JsonObject();
        /**
         * Monotonic start time that each event's elapsed_ms is measured from.
         */
        private final long started = SystemClock.elapsedRealtime();
        /**
         * Start times of source bid and load phases still awaiting an outcome, keyed as built in
         * record.
         */
        private final Map<String, Long> sourceStarts = new HashMap<>();
        /**
         * Per-session counter, so the first event gets sequence 1.
         */
        private int sequence;
        /**
         * Snapshot of the ad at the latest exposure stage, null until one occurs.
         */
        private JsonObject shown;
        /**
         * Replaced on each exposure, so events before the first exposure carry an empty string.
         */
        private String impressionId = "";

        Session(Context context, String eventId, String type,
                String placement, String bannerSignature) {
            this.context = context;
            base.addProperty("event_id", eventId);
            // Random for each session, so two sessions begun with the same eventId still carry
            // distinct request ids.
            base.addProperty("request_id", UUID.randomUUID().toString());
            base.addProperty("type", type);
            base.addProperty("placement_id", placement);
            base.addProperty("memo", bannerSignature);
            base.addProperty("page_type", AdReporter.tracePageType(eventId));
            UserDataManager userData = new UserDataManager(context);
            base.addProperty("user_id", userData.isLoggedIn()
                    ? userData.getUserId() : AdConstants.DEFAULT_USER_ID);
            base.addProperty("oaid",
                    SmokeApplication.getOaidOrAndroidId(context));
            base.addProperty("packagename", "com.raldetra.print");
            base.addProperty("version", "10.0.1");
            base.addProperty("channel", userData.getChannel());
            base.addProperty("sdk_version", WindMillAd.getVersion());
        }

        public void event(String stage, AdInfo info) {
            record(stage, info, null);
        }

        /**
         * Logs the first 10 cached ads at most, while cache_count reports the full list size; a
         * null list gives an empty array and no count. Any runtime exception, including one from
         * the supplier, is recorded as a cache_unavailable stage with the exception's simple class
         * name.
         */
        public void caches(Supplier<List<AdInfo>> supplier) {
            try {
                JsonObject detail = new JsonObject();
                JsonArray caches = new JsonArray();
                List<AdInfo> values = supplier.get();
                if (values != null) {
                    for (int index = 0;
                            index < Math.min(values.size(), 10); index++) {
                        caches.add(snapshot(values.get(index)));
                    }
                    detail.addProperty("cache_count", values.size());
                }
                detail.add("cached_ads", caches);
                record("cache_before_request", null, detail);
            } catch (RuntimeException error) {
                detail("cache_unavailable", error.getClass().getSimpleName());
            }
        }

        /**
         * A null error still records the stage, with an empty detail object.
         */
        public void failure(String stage, WindMillError error) {
            JsonObject detail = new JsonObject();
            if (error != null) {
                detail.addProperty("error_code", error.getErrorCode());
                detail.addProperty("error_message",
                        AdTrace.limited(error.getMessage()));
            }
            record(stage, null, detail);
        }

        public void detail(String stage, String message) {
            JsonObject detail = new JsonObject();
            detail.addProperty("message", AdTrace.limited(message));
            record(stage, null, detail);
        }

        /**
         * Records what the client-side SDK callback reported; reward_valid is false when no reward
         * info arrived.
         */
        public void reward(AdInfo info, WMRewardInfo reward) {
            JsonObject detail = new JsonObject();
            detail.addProperty("reward_info_available", reward != null);
            detail.addProperty("reward_valid",
                    reward != null && reward.isReward());
            detail.addProperty("verification", "client_sdk_callback");
            if (reward != null) {
                detail.addProperty("trans_id", reward.getTrans_id());
                detail.addProperty("third_trans_id",
                        reward.getThird_trans_id());
                detail.addProperty("reward_user_id", reward.getUser_id());
            }
            record("reward_callback", info, detail);
        }

        /**
         * Builds one event and hands it to enqueue. It is synchronized so the sequence, exposure
         * and source-timer fields change together for each event. Runtime exceptions are only
         * logged, so tracing does not throw into the ad callback.
         */
        private synchronized void record(
                String stage, AdInfo info, JsonObject detail) {
            try {
                // Working on a copy keeps per-event fields out of base.
                JsonObject object = base.deepCopy();
                JsonObject ad = AdTrace.snapshot(info);
                // An exposure starts a new impression; this event and every later one carry its id
                // and are compared with this snapshot, so the exposure event compares against
                // itself.
                if ("exposure".equals(stage)) {
                    impressionId = UUID.randomUUID().toString();
                    shown = ad.deepCopy();
                }
                object.addProperty("event_uuid", UUID.randomUUID().toString());
                // A number is used up even if enqueue later stores nothing, for example without
                // consent, so stored sequences can have gaps.
                object.addProperty("sequence", ++sequence);
                object.addProperty("stage", stage);
                object.addProperty("occurred_at_ms",
                        System.currentTimeMillis());
                object.addProperty("elapsed_ms",
                        SystemClock.elapsedRealtime() - started);
                object.addProperty("foreground",
                        SmokeApplication.isInForeground());
                object.addProperty("network_type", networkType(context));
                object.addProperty("impression_id", impressionId);
                object.add("ad", ad);
                if (shown != null) {
                    object.add("exposure_ad", shown.deepCopy());
                    object.add("exposure_comparison",
                            AdTraceComparison.compare(shown, ad));
                }
                if (detail != null) object.add("detail", detail);
                // JsonElement string forms are joined, so string ids keep their quotes and missing
                // fields appear as null; the bid or load suffix keeps the two phases of one source
                // apart.
                if (stage.startsWith("source_")) {
                    String key = ad.get("load_id") + "|"
                            + ad.get("network_id") + "|"
                            + ad.get("network_placement_id") + "|"
                            + ad.get("source_index") + (stage.startsWith(
                                    "source_bid") ? "|bid" : "|load");
                    // A start records the time and overwrites any earlier start under the same
                    // key, while any other source stage ends the timer. A start at 1000 ms and a
                    // success at 1350 ms add source_elapsed_ms 350, and an outcome with no stored
                    // start gets no duration.
                    if (stage.endsWith("start")) {
                        sourceStarts.put(key, SystemClock.elapsedRealtime());
                    } else {
                        Long began = sourceStarts.remove(key);
                        if (began != null) {
                            object.addProperty("source_elapsed_ms",
                                    SystemClock.elapsedRealtime()
                                            - began);
                        }
                    }
                }
                enqueue(context, object);
            } catch (RuntimeException error) {
                Log.w("AdTrace", "Cannot capture trace", error);
            }
        }

        /**
         * Like failure, but it also keeps the ad info and the adapter's external error code.
         */
        private void sourceFailure(String stage, AdInfo info,
                WMAdapterError error) {
            JsonObject detail = new JsonObject();
            if (error != null) {
                detail.addProperty("error_code", error.getErrorCode());
                detail.addProperty("external_error_code",
                        error.getExternalErrorCode());
                detail.addProperty("error_message",
                        AdTrace.limited(error.getMessage()));
            }
            record(stage, info, detail);
        }

        /**
         * Each SDK callback maps to a stage ending in start, success or failed, and record pairs a
         * start with the next outcome of the same source and phase.
         */
        @Override public void onAdSourceBiddingStart(AdInfo info) {
            event("source_bid_start", info);
        }
        @Override public void onAdSourceBiddingSuccess(AdInfo info) {
            event("source_bid_success", info);
        }
        @Override public void onAdSourceBiddingFailed(AdInfo info,
                WMAdapterError error) {
            sourceFailure("source_bid_failed", info, error);
        }
        @Override public void onAdSourceLoadStart(AdInfo info) {
            event("source_load_start", info);
        }
        @Override public void onAdSourceLoadSuccess(AdInfo info) {
            event("source_load_success", info);
        }
        @Override public void onAdSourceLoadFailed(AdInfo info,
                WMAdapterError error) {
            sourceFailure("source_load_failed", info, error);
        }
    }
}
