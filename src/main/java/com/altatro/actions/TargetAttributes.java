/*
 * Holds a target's attributes in a private set copied from the given collection, and offers lookup
 * by key, iteration and streaming. EMPTY is a shared instance with no attributes.
 */
package com.altatro.actions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class TargetAttributes implements Iterable<TargetAttribute> {
  public static final TargetAttributes EMPTY = new TargetAttributes(Collections.emptySet());

  private final Set<TargetAttribute> attributes;

  public TargetAttributes(Collection<TargetAttribute> attributes) {
    // Copying keeps later changes to the caller's collection out; duplicates collapse only as far
    // as the attribute class defines equals.
    this.attributes = new HashSet<>(attributes);
  }

  public Optional<String> getAttributeValue(String key) {
    // Linear scan that gives an empty Optional when no key matches; when several attributes share
    // a key, which value is returned is not fixed, since set order is unspecified.
    return attributes.stream().filter(a -> a.getKey().equals(key)).findFirst().map(TargetAttribute::getValue);
  }

  @Override
  public Iterator<TargetAttribute> iterator() {
    return attributes.iterator();
  }

  public Stream<TargetAttribute> stream() {
    return attributes.stream();
  }

  public boolean isEmpty() {
    return attributes.isEmpty();
  }
}
