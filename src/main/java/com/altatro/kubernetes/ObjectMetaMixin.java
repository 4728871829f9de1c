/*
 * Jackson mixin that drops managedFields when reading or writing object metadata.
 */
package com.altatro.kubernetes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(value = "managedFields")
public abstract class ObjectMetaMixin {}
