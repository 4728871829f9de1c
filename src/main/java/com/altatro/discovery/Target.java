/*
 * Models a discovered target with a type, a name, a usage flag and a multimap of attribute values.
 * Every attribute write through add or addAllAttributes passes AttributeSet.isValid, which drops
 * null or empty keys and values and values longer than 300 characters. Each key maps to a set, so
 * a repeated value is kept once. Lombok @Data generates getters, equals, hashCode and toString
 * from all fields, including the attribute set.
 */
package com.altatro.discovery;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class Target {
    private static final Logger log = LoggerFactory.getLogger(Target.class);

    /**
     * These are plain strings; the constructors accept any type string, not just these.
     */
    public static final String TYPE_HOST = "host";
    public static final String TYPE_EC2INSTANCE = "ec2-instance";
    public static final String TYPE_ZONE = "zone";
    public static final String TYPE_CONTAINER = "container";
    public static final String TYPE_KUBERNETES_DEPLOYMENT = "kubernetes-deployment";
    public static final String TYPE_KUBERNETES_NAMESPACE = "kubernetes-namespace";
    public static final String TYPE_APPLICATION = "application";
    public static final String TYPE_FIS_EXPERIMENT_TEMPLATE = "fis-experiment-template";


    private final String type;

    private final String name;

    private final TargetUsage usage;

    /**
     * A final per-target set, changed in place by the add methods below.
     */
    private final AttributeSet attributes = new AttributeSet();

    public Target(String type, String name) {
        this(type, name, TargetUsage.TARGET);
    }

    public Target(String type, String name, TargetUsage usage) {
        this.type = type;
        this.name = name;
        this.usage = usage;
    }

    public void addAttribute(String name, String value) {
        attributes.add(name, value);
    }

    /**
     * A null value list for a key is skipped, and each value still goes through the validity
     * check, so k mapped to ["a", "", "a"] stores only k=a: the empty string fails isValid and the
     * second "a" is a duplicate in the set.
     */
    public void addAllAttributes(Map<String, List<String>> attributes) {
        attributes.forEach((key, values) -> {
            if (values != null) {
                for (var value : values) {
                    // this. is needed here because the parameter named attributes shadows the
                    // field.
                    this.attributes.add(key, value);
                }
            }
        });
    }

    public Set<String> getAttributeValues(String key) {
        return attributes.getValues(key);
    }

    public Optional<String> getAttributeValue(String key) {
        return attributes.getValue(key);
    }

    public boolean hasAttribute(String key) {
        return attributes.hasAttribute(key);
    }

    public enum TargetUsage {
        TARGET, ENRICHMENT_DATA
    }

    @EqualsAndHashCode
    public static class AttributeSet {
        /**
         * HashMultimap.create(10, 1) sizes for about 10 keys with 1 value each and grows past that
         * as needed; a duplicate key-value pair is stored once.
         */
        private final SetMultimap<String, String> attributes = HashMultimap.create(10, 1);

        public void remove(String key) {
            attributes.removeAll(key);
        }

        public void add(String key, String value) {
            if (isValid(key, value)) {
                attributes.put(key, value);
            }
        }

        private static boolean isValid(String key, String value) {
            if (key == null || value == null || key.isEmpty() || value.isEmpty()) {
                return false;
            }
            // A value of exactly 300 characters is kept; one of 301 is dropped and logged at debug
            // level.
            if (value.length() > 300) {
                log.debug("Ignoring Attribute {}, value too long ({})", key, value.length());
                return false;
            }
            return true;
        }

        public void forEach(BiConsumer<? super String, ? super String> action) {
            attributes.forEach(action);
        }

        public void addAll(AttributeSet attributes) {
            // putAll copies the other set's entries directly, so they do not pass through isValid.
            this.attributes.putAll(attributes.attributes);
        }

        public Set<String> getValues(String key) {
            // Returns Guava's live view for the key: an empty set when the key is absent, never
            // null, and changes made to it write through to this set.
            return this.attributes.get(key);
        }

        public Optional<String> getValue(String key) {
            // With several values under one key, which one is returned is not defined, because the
            // values sit in a hash set.
            return this.attributes.get(key).stream().findAny();
        }

        public boolean hasAttribute(String key) {
            return this.attributes.containsKey(key);
        }

        public Stream<Map.Entry<String, String>> stream() {
            return attributes.entries().stream();
        }

        public SetMultimap<String, String> toMap() {
            // Returns a copy, so callers can change it without touching this set.
            return HashMultimap.create(attributes);
        }

        /**
         * The set is written as this map, so attribute keys appear as fields of the target's
         * "attributes" object.
         */
        @JsonValue
        public Map<String, Collection<String>> getAttributes() {
            // asMap is a live view; the wrapper only blocks writes made through the returned map.
            return Collections.unmodifiableMap(this.attributes.asMap());
        }
    }
}
