package com.altatro.discovery.registry;

/** Event to indicate a change in available target types */
public class TargetTypesChangedEvent {}
