/*
 * Wraps a Jakarta Validator so callers can check an object's constraints; validate returns the
 * violations, an empty set when the object is valid.
 */
package com.altatro.extensions.common.service;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.util.Set;

public class ExtensionResponseValidationService {
  private final Validator validator;

  public ExtensionResponseValidationService(final Validator validator) {
    this.validator = validator;
  }

  public <T> Set<ConstraintViolation<T>> validate(T v) {
    return validator.validate(v);
  }
}
