package com.altatro.discovery.registry;

/** Event to indicate a change in available enrichment rules */
public class TargetEnrichmentRulesChangedEvent {}
