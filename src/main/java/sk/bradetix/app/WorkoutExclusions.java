/*
 * Holds exclusion keys in one set, each prefixed with id:, account: or hr:, so a rider counts as
 * excluded when any one of their recorded identifiers matches. snapshot and restore carry the set
 * through the saved draft.
 */
package sk.bradetix.app;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Tracks participants excluded from the current training by id, account and heart-rate sensor. */
final class WorkoutExclusions {
    private final Set<String> keys = new HashSet<>();

    void clear() { keys.clear(); }

    void exclude(Training.Rider rider) {
        keys.add("id:" + rider.id);
        if (!rider.cloudId.isEmpty()) keys.add("account:" + rider.cloudId);
        // Sensor addresses are upper-cased with Locale.ROOT, so addresses that differ only in case
        // match.
        if (!rider.hrAddress.isEmpty()) keys.add("hr:" + rider.hrAddress.toUpperCase(Locale.ROOT));
    }

    boolean contains(Training.Rider rider) {
        return keys.contains("id:" + rider.id) || (!rider.cloudId.isEmpty() && keys.contains("account:" + rider.cloudId)) ||
            sensor(rider.hrAddress);
    }

    boolean sensor(String address) {
        return address != null && !address.isEmpty() &&
            keys.contains("hr:" + address.toUpperCase(Locale.ROOT));
    }

    boolean connection(String linkKey, String hrAddress) {
        // A link key ending in :c is cut back to the rider id before lookup. The method returns
        // true when the link may be used, and it does not consult account keys.
        String id = linkKey.endsWith(":c") ? linkKey.substring(0, linkKey.length() - 2) : linkKey;
        return !keys.contains("id:" + id) && !sensor(hrAddress);
    }

    /**
     * Returns a copy, so a caller such as WorkoutDraft can serialise it without sharing the live
     * set.
     */
    Set<String> snapshot() { return new HashSet<>(keys); }

    void restore(Collection<String> values) {
        // Replaces the set rather than merging into it, and drops null keys and keys without a
        // known prefix.
        keys.clear();
        for (String key : values) if (key != null && (key.startsWith("id:") ||
            key.startsWith("account:") || key.startsWith("hr:"))) keys.add(key);
    }
}
