/*
 * Sorted set of configs where entries sharing url and unix socket collapse into one.
 */
package com.altatro.extensions.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.TreeSet;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtensionConfigList extends TreeSet<ExtensionConfig> {}
