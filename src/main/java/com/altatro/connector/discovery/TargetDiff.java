/*
 * Pairs each target's previous versioned state with its current one to classify it as new,
 * updated, unchanged or removed, matching targets by a key of type and name. compare indexes the
 * previous collection by key, then maps the current stream lazily, taking each match out of the
 * index as it goes. Whatever is left once the current stream is exhausted is emitted as a
 * deletion. Versions start at 0 and rise by one whenever a target differs from its previous value.
 */
package com.altatro.connector.discovery;

import com.altatro.discovery.Target;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Stream;

public record TargetDiff(VersionedTarget previous, VersionedTarget current) {

    public static Function<Target, Key> KEY_GEN = Key::from;

    public record Key(String type, String name) implements Comparable<Key> {
        /**
         * Null types or names sort after non-null ones, so keys with missing parts still fit in
         * the TreeMap.
         */
        public static final Comparator<Key> COMPARATOR = Comparator.comparing(Key::type, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(Key::name, Comparator.nullsLast(Comparator.naturalOrder()));

        public static Key from(Target target) {
            return new Key(target.getType(), target.getName());
        }

        @Override
        public int compareTo(Key o) {
            return COMPARATOR.compare(this, o);
        }
    }

    /**
     * Creates a stream of {@link TargetDiff} representing insert, updates and deletions based on the given previous targets and the following events of the current discoveries.
     * IMPORTANT: to prevents conflicts with updates for "older" targets "current" needs to take a snapshot and must not listen to the Event stream!
     * Can be lazy!!
     */
    public static Stream<TargetDiff> compare(Collection<VersionedTarget> previous, Stream<Target> current) {
        final TreeMap<Key, VersionedTarget> previousTargetsMap = new TreeMap<>();
        if (previous != null && !previous.isEmpty()) {
            for (VersionedTarget versionedTarget : previous) {
                // A later previous entry with the same key overwrites an earlier one.
                previousTargetsMap.put(KEY_GEN.apply(versionedTarget.target()), versionedTarget);
            }
        }

        // For example, with previous host "a" at version 2: a changed "a" gives (v2, v3), an equal
        // "a" gives one object on both sides, and a new host "b" gives (null, v0). A key repeated
        // in current finds nothing the second time and is reported as new.
        final Stream<TargetDiff> alive = current.map(currentTarget -> {
            final Key key = KEY_GEN.apply(currentTarget);
            final VersionedTarget previousTarget = previousTargetsMap.remove(key);

            if (previousTarget == null) {
                VersionedTarget currentVersionedTarget = new VersionedTarget(currentTarget, 0);
                return new TargetDiff(null, currentVersionedTarget);
            } else if (!currentTarget.equals(previousTarget.target())) {
                VersionedTarget currentVersionedTarget = new VersionedTarget(currentTarget, previousTarget.version() + 1);
                return new TargetDiff(previousTarget, currentVersionedTarget);
            } else {
                VersionedTarget currentVersionedTarget = new VersionedTarget(currentTarget, previousTarget.version());
                // Using the same instance on both sides is what isUnchanged and isUpdate detect by
                // reference.
                return new TargetDiff(currentVersionedTarget, currentVersionedTarget);
            }
        });

        // Wrapping the map in Stream.of defers reading its values until concat reaches this part,
        // after alive has drained and removed every matched key.
        Stream<TargetDiff> removed = Stream.of(previousTargetsMap)
                .flatMap(m -> m.values().stream())
                .map(removedTarget -> new TargetDiff(removedTarget, null));

        return Stream.concat(alive, removed);
    }

    public static List<VersionedTarget> getAlive(Collection<TargetDiff> diff) {
        return diff.stream().filter(TargetDiff::isAlive).map(TargetDiff::current).toList();
    }

    public boolean isDeleted() {
        return previous != null && current == null;
    }

    public boolean isAlive() {
        return current != null;
    }

    public boolean isNew() {
        return previous == null && current != null;
    }

    public boolean isUpdate() {
        // Compares references, so this is true only when compare built a new versioned target for
        // a changed one.
        return previous != null && current != null && current != previous;
    }

    public boolean isUnchanged() {
        // True for the unchanged case from compare, and also when both sides are null.
        return previous == current;
    }
}
