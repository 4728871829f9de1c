package com.altatro.common;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Thread-safe, bounded FIFO queue that holds each element (by equals) at most once. Neither add nor
 * poll ever blocks.
 */
public class SetBlockingQueue<T> {
  private final int capacity;
  /**
   * LinkedHashSet gives FIFO order and rejects duplicates; an element can be added again once
   * polled, and then goes to the tail.
   */
  private final Set<T> elements = new LinkedHashSet<>();

  public SetBlockingQueue(int capacity) {
    if (capacity < 1) {
      throw new IllegalArgumentException("capacity must be positive: " + capacity);
    }
    this.capacity = capacity;
  }

  /**
   * Returns false, without adding, when the queue is full or already holds an equal element.
   */
  public synchronized boolean add(T element) {
    Objects.requireNonNull(element);
    // The capacity check comes first, so a full queue returns false even for an element it already
    // holds.
    if (elements.size() >= capacity) {
      return false;
    }
    return elements.add(element);
  }

  /**
   * Removes and returns the oldest element, or null when the queue is empty.
   */
  public synchronized T poll() {
    Iterator<T> iterator = elements.iterator();
    if (!iterator.hasNext()) {
      return null;
    }
    T element = iterator.next();
    iterator.remove();
    return element;
  }

  public synchronized int size() {
    return elements.size();
  }
}
