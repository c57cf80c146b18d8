/*
 * Keeps at most one pending profession session per player, each holding the master, a level
 * handle, an expiry 1200 ticks after opening, and a token from a running counter. open replaces
 * any earlier session and returns the token as text. resolve returns the session only when the id
 * matches that token.
 */
package org.welvenia.welvenia;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class WelveniaProfessionSessions<L> {
    record Session<L>(String master, L level, long expires, long token) { }

    private final Map<UUID, Session<L>> active = new HashMap<>();
    private long sequence;

    String open(UUID player, String master, L level, long tick) {
        long token = ++sequence;
        active.put(player, new Session<>(master, level, tick + 1200L, token));
        return Long.toString(token);
    }

    Session<L> resolve(UUID player, String id, L level, long tick) {
        Session<L> session = active.get(player);
        if (session == null || !Long.toString(session.token()).equals(id)) return null;
        // The level is compared by reference. A mismatch or expiry discards the session, but a
        // wrong id leaves it in place.
        if (session.level() != level || tick > session.expires()) {
            active.remove(player);
            return null;
        }
        return session;
    }

    void close(UUID player) { active.remove(player); }

    void clear() { active.clear(); }
}
