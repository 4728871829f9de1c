/*
 * A predicate over an attribute's key and value, where true lets the attribute pass.
 */
package com.altatro.connector.discovery.attributefilter;

import java.util.function.BiPredicate;

public interface AttributeFilter extends BiPredicate<String, String> {}
