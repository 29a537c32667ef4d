/*
 * Keeps pending trace events as one JSON file each, named by zero-padded timestamp and event uuid
 * so that sorting by name puts the oldest first. append writes through a temporary file, fsync and
 * rename, and files lists only .json names, so a partly written file is never read. batch reads
 * the oldest files in order, and acknowledge deletes just those after the caller's upload
 * succeeds. Age and count limits remove the oldest events, and append and prune return how many
 * they removed.
 */
package com.raldetra.print.ads;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class AdTraceStore {
    /**
     * Before each write the oldest files are deleted until fewer than this many remain.
     */
    static final int MAX_FILES = 2000;
    static final int MAX_BATCH_BYTES = 24_000;
    /**
     * Seven days in milliseconds, checked against each file's last-modified time.
     */
    static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    private final File directory;

    AdTraceStore(File directory) {
        this.directory = directory;
    }

    long append(JsonObject event, long occurredAt) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("trace directory");
        }
        long dropped = prune(occurredAt);
        List<File> files = files();
        while (files.size() >= MAX_FILES) {
            if (!files.remove(0).delete()) {
                throw new IOException("trace capacity");
            }
            dropped++;
        }
        // The id becomes part of the file name, so it must be exactly 36 lowercase hex digits and
        // hyphens, the form UUID.toString produces.
        String id = event.get("event_uuid").getAsString();
        if (!id.matches("[a-f0-9-]{36}")) {
            throw new IOException("trace id");
        }
        // Padding to 13 digits keeps name order equal to time order: occurredAt 42 gives
        // 0000000000042_ followed by the uuid.
        String stem = String.format(Locale.US, "%013d_%s",
                occurredAt, id);
        File temporary = new File(directory, stem + ".tmp");
        try (FileOutputStream output =
                     new FileOutputStream(temporary)) {
            output.write(event.toString()
                    .getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if (!temporary.renameTo(new File(directory, stem + ".json"))) {
            throw new IOException("trace commit");
        }
        return dropped;
    }

    long prune(long now) throws IOException {
        long removed = 0;
        for (File file : files()) {
            if (now - file.lastModified() > MAX_AGE_MS) {
                if (!file.delete()) {
                    throw new IOException("trace expiry");
                }
                removed++;
            }
        }
        return removed;
    }

    /**
     * Takes files oldest first, stopping at 40 or before the total would pass 24000 bytes; since
     * && binds tighter than ||, the byte limit only applies once one file is chosen, so a larger
     * single file still goes alone. An unparsable file fails the whole batch.
     */
    Batch batch() throws IOException {
        List<File> selected = new ArrayList<>();
        JsonArray events = new JsonArray();
        int bytes = 0;
        for (File file : files()) {
            if (selected.size() >= 40
                    || bytes + file.length() > MAX_BATCH_BYTES
                    && !selected.isEmpty()) {
                break;
            }
            String content = new String(
                    Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8);
            try {
                events.add(JsonParser.parseString(content)
                        .getAsJsonObject());
            } catch (RuntimeException error) {
                throw new IOException("invalid trace file", error);
            }
            selected.add(file);
            bytes += content.getBytes(
                    StandardCharsets.UTF_8).length;
        }
        return new Batch(selected, events);
    }

    /**
     * Files that are already gone are skipped, and the first failed delete stops the loop.
     */
    void acknowledge(Batch batch) throws IOException {
        for (File file : batch.files) {
            if (file.exists() && !file.delete()) {
                throw new IOException("trace ack");
            }
        }
    }

    private List<File> files() {
        File[] values = directory.listFiles((folder, name) ->
                name.endsWith(".json"));
        List<File> result = new ArrayList<>(values == null
                ? Collections.<File>emptyList() : Arrays.asList(values));
        result.sort(Comparator.comparing(File::getName));
        return result;
    }

    static final class Batch {
        final List<File> files;
        final JsonArray events;

        Batch(List<File> files, JsonArray events) {
            this.files = files;
            this.events = events;
        }

        /**
         * Expects at least one event and names the log after the first event's uuid.
         */
        String fileName() {
            String first = events.get(0).getAsJsonObject()
                    .get("event_uuid").getAsString();
            return "words_ad_trace_" + first + ".log";
        }
    }
}
