package com.altatro.shared.connector.api.discovery;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Map;

import lombok.Value;

/**
 * One target in a target submit: a full snapshot, a diff against the previous version, or a
 * tombstone for a deleted target. The JSON property {@code kind} tells them apart, since {@code
 * type} is the target type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes({
  // These names are the wire values of kind; changing one breaks reading on the other side.
  @JsonSubTypes.Type(value = TargetMessage.Snapshot.class, name = "snapshot"),
  @JsonSubTypes.Type(value = TargetMessage.Diff.class, name = "diff"),
  @JsonSubTypes.Type(value = TargetMessage.Tombstone.class, name = "tombstone")
})
public sealed interface TargetMessage
    permits TargetMessage.Snapshot, TargetMessage.Diff, TargetMessage.Tombstone {

  String getType();

  String getName();

  int getVersion();

  static TargetMessage snapshot(
      String type,
      String name,
      int version,
      Snapshot.TargetUsage usage,
      Map<String, List<Attribute.Snapshot>> attributes) {
    return new Snapshot(type, name, version, usage, attributes);
  }

  // previousVersion names the version that these attribute changes are relative to.
  static TargetMessage diff(
      String type,
      String name,
      int version,
      int previousVersion,
      Map<String, List<Attribute>> attributes) {
    return new Diff(type, name, version, previousVersion, attributes);
  }

  // A tombstone carries no attributes, only the version at deletion.
  static TargetMessage tombstone(String type, String name, int version) {
    return new Tombstone(type, name, version);
  }

  /** All attribute values of the target. */
  @Value
  class Snapshot implements TargetMessage {
    String type;
    String name;
    int version;
    TargetUsage usage;
    /**
     * Each key maps to a list, so one attribute can hold several values. Only set entries are
     * allowed here.
     */
    Map<String, List<Attribute.Snapshot>> attributes;

    public enum TargetUsage {
      TARGET,
      ENRICHMENT_DATA
    }
  }

  /** Only the attribute values added (snapshot) or removed (tombstone) since previousVersion. */
  @Value
  class Diff implements TargetMessage {
    String type;
    String name;
    int version;
    int previousVersion;
    /**
     * A list may mix set and remove entries for the same key.
     */
    Map<String, List<Attribute>> attributes;
  }

  /** The target was deleted. */
  @Value
  class Tombstone implements TargetMessage {
    String type;
    String name;
    int version;
  }

  /**
   * One attribute value: set (present) or removed. The JSON property {@code op} tells them apart.
   */
  @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "op")
  @JsonSubTypes({
    // The op values are set and remove, not the class names Snapshot and Tombstone.
    @JsonSubTypes.Type(value = Attribute.Snapshot.class, name = "set"),
    @JsonSubTypes.Type(value = Attribute.Tombstone.class, name = "remove")
  })
  sealed interface Attribute permits Attribute.Snapshot, Attribute.Tombstone {

    String getValue();

    // Returns Snapshot rather than Attribute, so the result fits the snapshot attribute maps.
    static Snapshot snapshot(String value) {
      return new Snapshot(value);
    }

    static Attribute tombstone(String value) {
      return new Tombstone(value);
    }

    @Value
    class Snapshot implements Attribute {
      String value;
    }

    @Value
    class Tombstone implements Attribute {
      String value;
    }
  }
}
