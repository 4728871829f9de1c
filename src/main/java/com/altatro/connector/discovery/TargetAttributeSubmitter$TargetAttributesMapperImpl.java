/*
 * Turns a registry target attribute description into the shared API description by copying its
 * attribute name and its plural label. The label's singular and plural forms are copied into a new
 * API label. A null description or a null label yields null rather than an exception.
 */
package com.altatro.connector.discovery;

import com.altatro.shared.connector.api.common.PluralLabel;
import com.altatro.shared.connector.api.discovery.targetattributes.TargetAttributeDescription;

public class TargetAttributeSubmitter$TargetAttributesMapperImpl implements TargetAttributeSubmitter.TargetAttributesMapper {

    public TargetAttributeDescription mapTargetAttributeDescription(com.altatro.discovery.registry.TargetAttributeDescription targetAttributeDescription) {
        if ( targetAttributeDescription == null ) {
            return null;
        }

        String attribute = null;
        PluralLabel label = null;

        // Values are copied unchanged; for example, attribute "host.name" with label one "Host"
        // and other "Hosts" yields an API description with the same three strings.
        attribute = targetAttributeDescription.getAttribute();
        label = pluralLabelToPluralLabel( targetAttributeDescription.getLabel() );

        TargetAttributeDescription targetAttributeDescription1 = new TargetAttributeDescription( attribute, label );

        return targetAttributeDescription1;
    }

    protected PluralLabel pluralLabelToPluralLabel(com.altatro.discovery.registry.PluralLabel pluralLabel) {
        if ( pluralLabel == null ) {
            return null;
        }

        String one = null;
        String other = null;

        one = pluralLabel.getOne();
        other = pluralLabel.getOther();

        PluralLabel pluralLabel1 = new PluralLabel( one, other );

        return pluralLabel1;
    }
}
