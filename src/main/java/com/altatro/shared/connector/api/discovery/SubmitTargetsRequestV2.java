package com.altatro.shared.connector.api.discovery;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of {@code POST /agent/targets}: one chunk of a target submit. All chunks of a submit share
 * the id; deleteBefore is set only on the last chunk of a full reset.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubmitTargetsRequestV2 {
  private UUID id;
  private UUID predecessorId;
  /**
   * Primitive, so a missing chunk number or count reads as 0 rather than null.
   */
  private int chunkNumber;
  private int chunkCount;
  private UUID agentId;
  private Instant timestamp;
  private Instant deleteBefore;
  /**
   * May mix snapshots, diffs and tombstones, which are told apart by their kind property.
   */
  private List<TargetMessage> targets;
  /** Always null from the agent, so never written; its meaning is unknown. */
  private String reserved;
}
