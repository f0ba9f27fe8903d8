/*
 * Buffers chat messages in memory and appends them to one JSON Lines file per day in the log
 * directory. record puts each message both in a pending list, which flush drains to disk, and in a
 * bounded deque of recent history. start schedules a repeating async flush, updateSettings
 * reschedules it and flushes, and shutdown cancels it and flushes one last time. The single lock
 * guards both collections, and file writing happens after it is released.
 */
package com.jalrotix.chat;

import com.jalrotix.JalroTixPlugin;
import com.jalrotix.util.scheduler.TaskHandle;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

public class ChatLogManager {
    private final JalroTixPlugin plugin;
    private Path logDirectory;
    private final Gson gson;
    /**
     * Clamped to at least 25 in the constructor and in updateSettings; for example, 10 becomes 25.
     */
    private int maxHistory;
    private long autoSaveMinutes;
    private final ReentrantLock lock = new ReentrantLock();
    private final Deque<ChatMessage> recent = new ArrayDeque<>();
    private final List<ChatMessage> pending = new ArrayList<>();
    /**
     * Date of the file being appended to; null until the first flush.
     */
    private LocalDate currentFileDate;
    private TaskHandle flushTask;

    public ChatLogManager(JalroTixPlugin plugin, Path logDirectory, Gson gson, int maxHistory) {
        this.plugin = plugin;
        this.logDirectory = logDirectory;
        this.gson = gson;
        this.maxHistory = Math.max(25, maxHistory);
    }

    public void start(long autoSaveMinutes) {
        // A value of zero or less becomes one minute.
        this.autoSaveMinutes = Math.max(1, autoSaveMinutes);
        scheduleFlushTask();
    }

    public void updateSettings(Path newDirectory, int newHistory, long autoSaveMinutes) {
        this.logDirectory = newDirectory;
        this.maxHistory = Math.max(25, newHistory);
        this.autoSaveMinutes = Math.max(1, autoSaveMinutes);
        // The old task is cancelled before a new one is scheduled, so only one repeats; it is null
        // if start was never called.
        if (flushTask != null) {
            flushTask.cancel();
        }
        scheduleFlushTask();
        // Messages still pending are written under the new directory.
        flush();
    }


    private void scheduleFlushTask() {
        // At 20 ticks per second, 5 minutes gives 5 * 60 * 20 = 6000 ticks, used for both the
        // first delay and the period.
        long ticks = autoSaveMinutes * 60L * 20L;
        this.flushTask = plugin.scheduler().runAsyncRepeating(this::flush, ticks, ticks);
    }

    public void shutdown() {
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        // Forcing opens today's file even when nothing is pending, so the file exists after
        // shutdown.
        flush(true);
    }

    public void record(UUID playerId, String playerName, String message) {
        ChatMessage entry = new ChatMessage(playerId, playerName, message, Instant.now());
        lock.lock();
        try {
            pending.add(entry);
            recent.addLast(entry);
            // Trims oldest messages; after maxHistory is lowered, the extra entries are dropped on
            // the next record.
            while (recent.size() > maxHistory) {
                recent.removeFirst();
            }
        } finally {
            lock.unlock();
        }
    }

    public List<ChatMessage> getRecentMessages() {
        lock.lock();
        try {
            // An immutable copy, so callers iterate it without holding the lock.
            return List.copyOf(recent);
        } finally {
            lock.unlock();
        }
    }

    public void flush() {
        flush(false);
    }

    public void flush(boolean forceNewFile) {
        lock.lock();
        List<ChatMessage> snapshot;
        try {
            if (pending.isEmpty()) {
                if (!forceNewFile) {
                    return;
                }
                snapshot = List.of();
            } else {
                // Copying and clearing under the lock means messages recorded during the file
                // write go into the next batch.
                snapshot = List.copyOf(pending);
                pending.clear();
            }
        } finally {
            lock.unlock();
        }
        if (snapshot.isEmpty() && !forceNewFile) {
            return;
        }
        try {
            Files.createDirectories(logDirectory);
            // Both branches set currentFileDate to today, so a batch recorded before midnight but
            // flushed after it goes into the new day's file, named from LocalDate.toString plus
            // .jsonl.
            LocalDate today = LocalDate.now(ZoneId.systemDefault());
            if (forceNewFile) {
                currentFileDate = today;
            } else if (currentFileDate == null || !today.equals(currentFileDate)) {
                currentFileDate = today;
            }
            Path file = logDirectory.resolve((currentFileDate != null ? currentFileDate : today) + ".jsonl");
            // CREATE with APPEND adds to an existing day's file rather than replacing it.
            try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                for (ChatMessage entry : snapshot) {
                    // The compact form keeps one record a line; the shared Gson pretty-prints.
                    writer.write(gson.toJsonTree(entry).toString());
                    writer.newLine();
                }
            }
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to write chat log", ex);
        }
    }
}
