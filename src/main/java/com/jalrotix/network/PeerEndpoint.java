/*
 * Immutable peer address with an optional token and local flag; a null or blank url is rejected.
 */
package com.jalrotix.network;

public record PeerEndpoint(String url, String token, boolean local) {
    public PeerEndpoint {
        if (url == null || url.isBlank()) {
            throw new IllegalArgumentException("Peer url cannot be blank");
        }
    }
}
