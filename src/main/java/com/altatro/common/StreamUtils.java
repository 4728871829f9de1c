package com.altatro.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class StreamUtils {

  private StreamUtils() {}

  /**
   * Splits the source lazily into consecutive lists of at most {@code size} elements, keeping the
   * order. An empty source gives an empty stream.
   */
  public static <T> Stream<List<T>> chunk(Stream<T> source, int size) {
    if (size < 1) {
      throw new IllegalArgumentException("chunk size must be positive: " + size);
    }
    Iterator<T> elements = source.iterator();
    Iterator<List<T>> chunks =
        new Iterator<>() {
          @Override
          public boolean hasNext() {
            return elements.hasNext();
          }

          @Override
          public List<T> next() {
            if (!elements.hasNext()) {
              throw new NoSuchElementException();
            }
            List<T> chunk = new ArrayList<>(size);
            while (chunk.size() < size && elements.hasNext()) {
              chunk.add(elements.next());
            }
            return chunk;
          }
        };
    return StreamSupport.stream(
            Spliterators.spliteratorUnknownSize(chunks, Spliterator.ORDERED | Spliterator.NONNULL),
            false)
        .onClose(source::close);
  }
}
