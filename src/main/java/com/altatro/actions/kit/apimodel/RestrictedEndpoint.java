/*
 * Orders restricted endpoints by url, name and cidr, then by port range, with a null url, name or
 * cidr sorting last. Agent entries, which have no URL, therefore come after URL-based ones. Sorted
 * sets rely on this ordering, so two entries count as duplicates only when all five components
 * match.
 */
package com.altatro.actions.kit.apimodel;

import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsLast;

import java.util.Comparator;

/** URLs including their CIDR and port range that are restricted. */
public record RestrictedEndpoint(String name, String url, String cidr, int portMin, int portMax)
    implements Comparable<RestrictedEndpoint> {
  public static final Comparator<RestrictedEndpoint> COMPARATOR =
      Comparator.comparing(RestrictedEndpoint::url, nullsLast(naturalOrder()))
          .thenComparing(RestrictedEndpoint::name, nullsLast(naturalOrder()))
          .thenComparing(RestrictedEndpoint::cidr, nullsLast(naturalOrder()))
          .thenComparingInt(RestrictedEndpoint::portMin)
          .thenComparingInt(RestrictedEndpoint::portMax);

  @Override
  public int compareTo(RestrictedEndpoint o) {
    return COMPARATOR.compare(this, o);
  }
}
