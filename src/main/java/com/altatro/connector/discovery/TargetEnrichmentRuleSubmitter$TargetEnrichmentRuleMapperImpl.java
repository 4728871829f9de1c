/*
 * Converts a registry-side target enrichment rule into the shared connector API rule, one field at
 * a time. mapTargetEnrichmentRule copies the id and version itself and hands the source,
 * destination and attribute set to the protected helpers. The attribute helper in turn converts
 * each matcher enum by matching constants one to one. Every helper returns null for null input, so
 * missing parts stay null in the result instead of causing an error.
 */
package com.altatro.connector.discovery;

import com.altatro.shared.connector.api.discovery.targetenrichmentrules.TargetEnrichmentRule;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TargetEnrichmentRuleSubmitter$TargetEnrichmentRuleMapperImpl implements TargetEnrichmentRuleSubmitter.TargetEnrichmentRuleMapper {

    @Override
    public TargetEnrichmentRule mapTargetEnrichmentRule(com.altatro.discovery.registry.TargetEnrichmentRule tr) {
        if ( tr == null ) {
            return null;
        }

        TargetEnrichmentRule targetEnrichmentRule = new TargetEnrichmentRule();

        targetEnrichmentRule.setId( tr.getId() );
        targetEnrichmentRule.setVersion( tr.getVersion() );
        targetEnrichmentRule.setSrc( sourceOrDestinationToSourceOrDestination( tr.getSrc() ) );
        targetEnrichmentRule.setDest( sourceOrDestinationToSourceOrDestination( tr.getDest() ) );
        targetEnrichmentRule.setAttributes( attributeSetToAttributeSet( tr.getAttributes() ) );

        return targetEnrichmentRule;
    }

    protected TargetEnrichmentRule.SourceOrDestination sourceOrDestinationToSourceOrDestination(com.altatro.discovery.registry.TargetEnrichmentRule.SourceOrDestination sourceOrDestination) {
        if ( sourceOrDestination == null ) {
            return null;
        }

        TargetEnrichmentRule.SourceOrDestination sourceOrDestination1 = new TargetEnrichmentRule.SourceOrDestination();

        sourceOrDestination1.setType( sourceOrDestination.getType() );
        Map<String, String> map = sourceOrDestination.getSelector();
        if ( map != null ) {
            // The selector is copied into a new LinkedHashMap, so the result does not share the
            // registry's map, and iteration order follows the source. A null selector leaves the
            // result's selector unset.
            sourceOrDestination1.setSelector( new LinkedHashMap<String, String>( map ) );
        }

        return sourceOrDestination1;
    }

    protected TargetEnrichmentRule.Matcher matcherToMatcher(com.altatro.discovery.registry.TargetEnrichmentRule.Matcher matcher) {
        if ( matcher == null ) {
            return null;
        }

        TargetEnrichmentRule.Matcher matcher1;

        switch ( matcher ) {
            case EQUALS: matcher1 = TargetEnrichmentRule.Matcher.EQUALS;
            break;
            case CONTAINS: matcher1 = TargetEnrichmentRule.Matcher.CONTAINS;
            break;
            case STARTS_WITH: matcher1 = TargetEnrichmentRule.Matcher.STARTS_WITH;
            break;
            case REGEX: matcher1 = TargetEnrichmentRule.Matcher.REGEX;
            break;
            // Reached only if the source enum has a constant other than the four above; the
            // exception aborts the mapping of the whole rule.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + matcher );
        }

        return matcher1;
    }

    protected TargetEnrichmentRule.Attribute attributeToAttribute(com.altatro.discovery.registry.TargetEnrichmentRule.Attribute attribute) {
        if ( attribute == null ) {
            return null;
        }

        TargetEnrichmentRule.Attribute attribute1 = new TargetEnrichmentRule.Attribute();

        attribute1.setName( attribute.getName() );
        attribute1.setMatcher( matcherToMatcher( attribute.getMatcher() ) );

        return attribute1;
    }

    protected Set<TargetEnrichmentRule.Attribute> attributeSetToAttributeSet(Set<com.altatro.discovery.registry.TargetEnrichmentRule.Attribute> set) {
        if ( set == null ) {
            return null;
        }

        // Sizes the set so it holds every element without rehashing at the default 0.75 load
        // factor, with a floor of 16. For example, 30 attributes give (int)(30 / 0.75) + 1 = 41,
        // and an empty set gives 16.
        Set<TargetEnrichmentRule.Attribute> set1 = new LinkedHashSet<TargetEnrichmentRule.Attribute>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( com.altatro.discovery.registry.TargetEnrichmentRule.Attribute attribute : set ) {
            // A null attribute in the source set is mapped to a null element here rather than
            // skipped.
            set1.add( attributeToAttribute( attribute ) );
        }

        return set1;
    }
}
