/*
 * Jackson mixin that drops the spec property when reading or writing pods.
 */
package com.altatro.kubernetes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(value = "spec")
public abstract class PodMixin {}
