/*
 * Collects diagnostics only while privacy consent holds. report and saveCrash write each error as
 * a text file under pending_error_logs. drain later posts those files one at a time and deletes
 * each one only after the server accepts it. A single-thread executor runs queued saves and upload
 * passes. On Android R and later, the first drain also turns unseen native crashes and ANRs from
 * the system exit history into logs. A failed upload ends the pass and sets a one-minute back-off
 * with a single scheduled retry.
 */
package com.raldetra.print.diagnostics;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.raldetra.print.SmokeApplication;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;
import com.raldetra.print.util.PrivacyConsentManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class ErrorLogReporter {
    private static final String TAG = "ErrorLogReporter";
    /**
     * This caps the number of stored .log files; save deletes the oldest by modification time
     * before adding one at the cap.
     */
    private static final int MAX_PENDING = 40;
    /**
     * A single thread, so drain passes and queued saves never overlap; saveCrash still calls save
     * directly, which is why save is synchronized.
     */
    private static final ScheduledThreadPoolExecutor WORKER = new ScheduledThreadPoolExecutor(1);
    /**
     * An insertion-ordered map from fingerprint to time; its first key is the earliest inserted
     * still present, which report evicts once 100 entries exist.
     */
    private static final LinkedHashMap<String, Long> RECENT = new LinkedHashMap<>();
    /**
     * This keeps at most one retry task pending at a time.
     */
    private static final AtomicBoolean RETRY_SCHEDULED = new AtomicBoolean();
    private static volatile OkHttpClient client;
    private static boolean exitHistoryChecked;
    /**
     * The elapsed-realtime instant before which drain does nothing; 0 means there is no back-off.
     * It is only touched on the worker thread.
     */
    private static long nextUploadAt;

    private ErrorLogReporter() {}

    /**
     * Returns at once: de-duplication runs on the caller, then the file write and an upload pass
     * are queued. The stack trace is part of the fingerprint, so the same message from a different
     * call path is reported separately.
     */
    public static void report(String type, String scene, String message, Throwable throwable) {
        Context context = SmokeApplication.context;
        if (context == null || !PrivacyConsentManager.hasConsent(context)) return;
        String stack = throwable == null ? "" : Log.getStackTraceString(throwable);
        String fingerprint = type + "|" + scene + "|" + message + "|" + stack;
        // Drop identical reports seen within the last minute; evict the oldest entry when full.
        synchronized (RECENT) {
            long now = SystemClock.elapsedRealtime();
            Long previous = RECENT.get(fingerprint);
            // For example, a repeat 30000 ms later is dropped, while one 60000 ms later is kept
            // and its time refreshed.
            if (previous != null && now - previous < 60_000L) return;
            if (RECENT.size() >= 100) RECENT.remove(RECENT.keySet().iterator().next());
            RECENT.put(fingerprint, now);
        }
        // Wall-clock time is taken here, so the file name and header reflect when the error
        // happened rather than when the worker ran.
        long timestamp = System.currentTimeMillis();
        WORKER.execute(() -> {
            save(context, type, scene, message + "\n" + stack, timestamp);
            drain(context);
        });
    }

    public static void ad(String scene, String placement, Object detail) {
        report("ad_error", scene, "placement=" + placement + "\nerror=" + detail, null);
    }

    /**
     * Writes on the calling thread with no de-duplication or upload, so the log is on disk before
     * the process dies; a later drain sends it. throwable must not be null, because its class name
     * becomes the scene.
     */
    public static void saveCrash(Context context, Thread thread, Throwable throwable) {
        if (!PrivacyConsentManager.hasConsent(context)) return;
        String body = "thread=" + (thread == null ? "unknown" : thread.getName()) + "\n"
                + Log.getStackTraceString(throwable);
        save(context, "crash", throwable.getClass().getSimpleName(), body, System.currentTimeMillis());
    }

    /**
     * Only queues a pass; drain still skips it while an earlier failure's back-off is active.
     */
    public static void flush() {
        Context context = SmokeApplication.context;
        if (context != null && PrivacyConsentManager.hasConsent(context)) WORKER.execute(() -> drain(context));
    }

    private static File directory(Context context) {
        return new File(context.getFilesDir(), "pending_error_logs");
    }

    /**
     * Returns false instead of throwing on any failure; drain and captureExitHistory use that
     * result to keep the source data for a later attempt.
     */
    private static synchronized boolean save(Context context, String type, String scene,
                                             String message, long timestamp) {
        try {
            File dir = directory(context);
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            File[] pending = logs(dir);
            // For example, with 40 logs present, the one with the smallest lastModified is removed
            // first, so the count stays at 40; .tmp files are not counted.
            if (pending.length >= MAX_PENDING) {
                File oldest = pending[0];
                for (File file : pending) if (file.lastModified() < oldest.lastModified()) oldest = file;
                if (!oldest.delete()) return false;
            }

            String userId = new UserDataManager(context).getUserId();
            // Eight random characters keep names distinct when two logs share a millisecond and a
            // scene.
            String invocation = UUID.randomUUID().toString().substring(0, 8);
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(timestamp));
            String name = ErrorLogPolicy.fileName(type, scene, "10.0.1", userId, time, invocation);
            String content = "time=" + time
                    + "\ntype=" + type
                    + "\nscene=" + scene
                    + "\npackage=com.raldetra.print"
                    + "\nversion=10.0.1"
                    + "\nuser_id=" + userId
                    + "\nsdk=" + Build.VERSION.SDK_INT
                    + "\nmanufacturer=" + Build.MANUFACTURER
                    + "\nmodel=" + Build.MODEL
                    + "\n\n" + message;
            // The cap counts UTF-16 chars, so a file written from non-ASCII text can exceed 32 KiB
            // in bytes.
            if (content.length() > 32 * 1024) content = content.substring(0, 32 * 1024) + "\n[truncated]";
            // Write to a temporary file first so that only complete logs carry the .log suffix.
            File temporary = new File(dir, name + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(content.getBytes(StandardCharsets.UTF_8));
                // sync forces the bytes to storage before the rename makes the file visible to
                // logs().
                output.getFD().sync();
            }
            File output = new File(dir, name);
            if (!temporary.renameTo(output)) {
                temporary.delete();
                return false;
            }
            return true;
        } catch (Throwable throwable) {
            Log.w(TAG, "Cannot persist error report", throwable);
            return false;
        }
    }

    private static File[] logs(File dir) {
        File[] result = dir.listFiles((unused, name) -> name.endsWith(".log"));
        return result == null ? new File[0] : result;
    }

    /**
     * Order of each pass: honour the back-off, import exit history, migrate a legacy crash message
     * from preferences, then upload the files in listFiles order.
     */
    private static void drain(Context context) {
        if (!PrivacyConsentManager.hasConsent(context) || SystemClock.elapsedRealtime() < nextUploadAt) return;
        captureExitHistory(context);
        SharedPreferences preferences = context.getSharedPreferences("diagnostic_reports", Context.MODE_PRIVATE);
        String legacy = preferences.getString("pending_crash_msg", "");
        // The preference entry is removed only after save succeeds, so a failed write leaves it
        // for the next pass.
        if (legacy != null && !legacy.isEmpty() && save(context, "crash", "legacy", legacy, System.currentTimeMillis())) {
            preferences.edit().remove("pending_crash_msg").commit();
        }

        for (File file : logs(directory(context))) {
            // Consent is checked again before each file, so withdrawing it stops the rest of the
            // pass.
            if (!PrivacyConsentManager.hasConsent(context)) return;
            try {
                if (client == null) client = SecureOkHttpClient.create();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (FileInputStream input = new FileInputStream(file)) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) bytes.write(buffer, 0, count);
                }
                String content = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                Request request = new Request.Builder()
                        .url(ApiConstants.ERROR_LOG)
                        .post(new FormBody.Builder()
                                .add("msg", content)
                                .add("file_name", file.getName())
                                .build())
                        .build();
                boolean uploaded;
                // The upload counts only for an HTTP 2xx reply whose JSON body has code 1.
                try (Response response = client.newCall(request).execute()) {
                    uploaded = response.isSuccessful()
                            && response.body() != null
                            && ErrorLogPolicy.uploadAccepted(response.body().string());
                }
                // An accepted file that cannot be deleted also triggers back-off, so the pass
                // stops and the file is sent again later.
                if (!uploaded || !file.delete()) {
                    retry();
                    return;
                }
            } catch (Exception exception) {
                Log.w(TAG, "Error upload deferred", exception);
                retry();
                return;
            }
        }
    }

    /**
     * Runs once per process. It looks only at exits newer than the stored last_system_exit time,
     * and it saves logs only for native crashes and ANRs. Exits with other reasons still move the
     * marker forward.
     */
    private static void captureExitHistory(Context context) {
        if (exitHistoryChecked || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        exitHistoryChecked = true;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return;
            SharedPreferences preferences = context.getSharedPreferences("diagnostic_reports", Context.MODE_PRIVATE);
            long lastSeen = preferences.getLong("last_system_exit", 0L);
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8);
            // Sorting oldest first lets the marker advance exit by exit.
            Collections.sort(exits, (first, second) -> Long.compare(first.getTimestamp(), second.getTimestamp()));
            long newest = lastSeen;
            for (ApplicationExitInfo exit : exits) {
                if (exit.getTimestamp() <= lastSeen) continue;
                int reason = exit.getReason();
                if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE || reason == ApplicationExitInfo.REASON_ANR) {
                    StringBuilder detail = new StringBuilder()
                            .append("process=").append(exit.getProcessName())
                            .append("\nreason=").append(reason)
                            .append("\ndescription=").append(exit.getDescription());
                    if (reason == ApplicationExitInfo.REASON_ANR) {
                        try (InputStream trace = exit.getTraceInputStream()) {
                            if (trace != null) {
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                byte[] buffer = new byte[4096];
                                // Reads at most 24 KiB of trace, with each read clamped to the
                                // remaining room; for example, with 22528 bytes held, only 2048
                                // are requested.
                                while (output.size() < 24 * 1024) {
                                    int count = trace.read(buffer, 0, Math.min(buffer.length, 24 * 1024 - output.size()));
                                    if (count == -1) break;
                                    output.write(buffer, 0, count);
                                }
                                detail.append("\n").append(new String(output.toByteArray(), StandardCharsets.UTF_8));
                            }
                        } catch (Exception ignored) {
                            detail.append("\ntrace_unavailable");
                        }
                    }
                    // When a save fails, the loop stops before newest passes this exit, so this
                    // exit and any later ones are tried again at the next process start.
                    if (!save(context, reason == ApplicationExitInfo.REASON_ANR ? "anr" : "native_crash", "process_exit",
                            detail.toString(), exit.getTimestamp())) break;
                }
                newest = Math.max(newest, exit.getTimestamp());
            }
            if (newest > lastSeen) preferences.edit().putLong("last_system_exit", newest).commit();
        } catch (Exception exception) {
            Log.w(TAG, "System exit history unavailable", exception);
        }
    }

    /**
     * Every failure pushes drain back one minute, but only one wake-up is scheduled. The task
     * clears the back-off and the flag before flush, so a failure in that pass can schedule again.
     */
    private static void retry() {
        nextUploadAt = SystemClock.elapsedRealtime() + 60_000L;
        if (RETRY_SCHEDULED.compareAndSet(false, true)) {
            WORKER.schedule(() -> {
                nextUploadAt = 0;
                RETRY_SCHEDULED.set(false);
                flush();
            }, 60, TimeUnit.SECONDS);
        }
    }
}
