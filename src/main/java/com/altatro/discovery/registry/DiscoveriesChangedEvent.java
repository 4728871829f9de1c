package com.altatro.discovery.registry;

/** Event to indicate a change in available discoveries */
public class DiscoveriesChangedEvent {}
