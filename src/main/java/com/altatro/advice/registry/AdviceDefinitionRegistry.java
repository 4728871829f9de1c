/*
 * Source of advice definitions; HttpAdviceKitRegistry implements it with HTTP-fetched data.
 */
package com.altatro.advice.registry;

import java.util.Collection;

public interface AdviceDefinitionRegistry {
    Collection<AdviceDefinition> getAdviceDefinitions();
}
