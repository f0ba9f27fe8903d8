/*
 * Records whether each peer is reachable, keyed by the url string that callers report, and keeps
 * the latest state along with the last success and failure times. An entry is created on the first
 * mark call, so snapshot and totalCount cover only peers that have been reported at least once.
 */
package com.jalrotix.network;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PeerStatusTracker {

    public record PeerStatus(String url, boolean online, Instant lastSuccess, Instant lastFailure) {
    }

    private static class MutableStatus {
        boolean online;
        Instant lastSuccess;
        Instant lastFailure;
    }

    /**
     * Each mark call updates only its own timestamp, so a peer that is back online still shows its
     * last failure time. A timestamp stays null until that kind of result has happened.
     */
    private final Map<String, MutableStatus> statuses = new ConcurrentHashMap<>();

    public void markOnline(String url) {
        MutableStatus status = statuses.computeIfAbsent(url, key -> new MutableStatus());
        status.online = true;
        status.lastSuccess = Instant.now();
    }

    public void markOffline(String url) {
        MutableStatus status = statuses.computeIfAbsent(url, key -> new MutableStatus());
        status.online = false;
        status.lastFailure = Instant.now();
    }

    public List<PeerStatus> snapshot() {
        List<PeerStatus> list = new ArrayList<>();
        statuses.forEach((url, status) -> list.add(new PeerStatus(url, status.online, status.lastSuccess, status.lastFailure)));
        return list;
    }

    public int onlineCount() {
        return (int) statuses.values().stream().filter(status -> status.online).count();
    }

    public int totalCount() {
        return statuses.size();
    }
}
