package com.altatro.discovery.registry;

/** Event to indicate a change in available attributes */
public class TargetAttributesChangedEvent {}
