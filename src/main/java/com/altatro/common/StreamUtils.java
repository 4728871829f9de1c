package com.altatro.common;

import com.google.common.collect.Iterators;
import com.google.common.collect.Streams;

import java.util.List;
import java.util.stream.Stream;

public final class StreamUtils {

  private StreamUtils() {}

  /**
   * Splits the source lazily into consecutive lists of at most {@code size} elements, keeping the
   * order. An empty source gives an empty stream.
   */
  public static <T> Stream<List<T>> chunk(Stream<T> source, int size) {
    // Example: five elements with size 2 give [a, b], [c, d], [e]. A size below 1 throws
    // IllegalArgumentException. Closing the result closes the source.
    return Streams.stream(Iterators.partition(source.iterator(), size)).onClose(source::close);
  }
}
