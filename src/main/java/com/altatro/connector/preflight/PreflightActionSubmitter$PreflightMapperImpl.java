/*
 * Copies a PreflightActionMetadata, field by field, into the PreflightAction that
 * PreflightActionSubmitter sends to the platform; a null input gives null.
 */
package com.altatro.connector.preflight;

import com.altatro.preflight.registry.PreflightActionMetadata;
import com.altatro.shared.connector.api.preflight.PreflightAction;

import java.util.ArrayList;
import java.util.List;

public class PreflightActionSubmitter$PreflightMapperImpl implements PreflightActionSubmitter.PreflightMapper {

    @Override
    public PreflightAction mapPreflight(PreflightActionMetadata preflight) {
        if ( preflight == null ) {
            return null;
        }

        PreflightAction preflightAction = new PreflightAction();

        preflightAction.setId( preflight.getId() );
        preflightAction.setName( preflight.getName() );
        preflightAction.setVersion( preflight.getVersion() );
        preflightAction.setDescription( preflight.getDescription() );
        List<String> list = preflight.getTargetAttributeIncludes();
        if ( list != null ) {
            // A new list is made so the action does not share the metadata's list; when the source
            // list is null, setTargetAttributeIncludes is not called.
            preflightAction.setTargetAttributeIncludes( new ArrayList<String>( list ) );
        }
        preflightAction.setIcon( preflight.getIcon() );

        return preflightAction;
    }
}
