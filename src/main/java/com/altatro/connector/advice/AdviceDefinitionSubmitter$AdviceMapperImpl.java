package com.altatro.connector.advice;

import com.altatro.shared.connector.api.advicedefinition.ActionNeeded;
import com.altatro.shared.connector.api.advicedefinition.ActionNeededDescription;
import com.altatro.shared.connector.api.advicedefinition.AdviceDefinition;
import com.altatro.shared.connector.api.advicedefinition.Implemented;
import com.altatro.shared.connector.api.advicedefinition.ImplementedDescription;
import com.altatro.shared.connector.api.advicedefinition.Status;
import com.altatro.shared.connector.api.advicedefinition.Validation;
import com.altatro.shared.connector.api.advicedefinition.ValidationNeeded;
import com.altatro.shared.connector.api.advicedefinition.ValidationNeededDescription;
import com.altatro.shared.connector.api.advicedefinition.ValidationType;

import java.util.LinkedHashSet;
import java.util.Set;

// Class name is what Mappers.getMapper resolves for AdviceDefinitionSubmitter.AdviceMapper
public class AdviceDefinitionSubmitter$AdviceMapperImpl implements AdviceDefinitionSubmitter.AdviceMapper {

    /**
     * Tags go into a new LinkedHashSet that keeps the source iteration order and is not linked to
     * the source set; when the source tags are null, setTags is never called and the target keeps
     * whatever value it starts with.
     */
    @Override
    public AdviceDefinition mapAdvice(com.altatro.advice.registry.AdviceDefinition advice) {
        if ( advice == null ) {
            return null;
        }

        AdviceDefinition adviceDefinition = new AdviceDefinition();

        adviceDefinition.setId( advice.getId() );
        adviceDefinition.setVersion( advice.getVersion() );
        adviceDefinition.setAssessmentQueryApplicable( advice.getAssessmentQueryApplicable() );
        adviceDefinition.setStatus( statusToStatus( advice.getStatus() ) );
        adviceDefinition.setLabel( advice.getLabel() );
        adviceDefinition.setIcon( advice.getIcon() );
        Set<String> tags = advice.getTags();
        if ( tags != null ) {
            adviceDefinition.setTags( new LinkedHashSet<String>( tags ) );
        }

        return adviceDefinition;
    }

    /**
     * Passes all three strings through unchanged, nulls included, into the constructor of the
     * target type.
     */
    protected ActionNeededDescription actionNeededDescriptionToActionNeededDescription(com.altatro.advice.registry.ActionNeededDescription actionNeededDescription) {
        if ( actionNeededDescription == null ) {
            return null;
        }

        String summary = null;
        String motivation = null;
        String instruction = null;

        summary = actionNeededDescription.summary();
        motivation = actionNeededDescription.motivation();
        instruction = actionNeededDescription.instruction();

        ActionNeededDescription result = new ActionNeededDescription( summary, motivation, instruction );

        return result;
    }

    /**
     * Copies the assessment query as is and converts the nested description with the helper above.
     */
    protected ActionNeeded actionNeededToActionNeeded(com.altatro.advice.registry.ActionNeeded actionNeeded) {
        if ( actionNeeded == null ) {
            return null;
        }

        String assessmentQuery = null;
        ActionNeededDescription description = null;

        assessmentQuery = actionNeeded.assessmentQuery();
        description = actionNeededDescriptionToActionNeededDescription( actionNeeded.description() );

        ActionNeeded result = new ActionNeeded( assessmentQuery, description );

        return result;
    }

    /**
     * The target carries only the summary, so this is a one-field copy.
     */
    protected ValidationNeededDescription validationNeededDescriptionToValidationNeededDescription(com.altatro.advice.registry.ValidationNeededDescription validationNeededDescription) {
        if ( validationNeededDescription == null ) {
            return null;
        }

        String summary = null;

        summary = validationNeededDescription.summary();

        ValidationNeededDescription result = new ValidationNeededDescription( summary );

        return result;
    }

    /**
     * Maps by constant; any registry constant other than EXPERIMENT or TEXT throws
     * IllegalArgumentException, which propagates out of mapAdvice and aborts the whole definition.
     */
    protected ValidationType validationTypeToValidationType(com.altatro.advice.registry.ValidationType validationType) {
        if ( validationType == null ) {
            return null;
        }

        ValidationType result;

        switch ( validationType ) {
            case EXPERIMENT: result = ValidationType.EXPERIMENT;
                break;
            case TEXT: result = ValidationType.TEXT;
                break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + validationType );
        }

        return result;
    }

    /**
     * Copies fields through setters; the type goes through validationTypeToValidationType, so an
     * unknown type makes the whole mapping fail.
     */
    protected Validation validationToValidation(com.altatro.advice.registry.Validation validation) {
        if ( validation == null ) {
            return null;
        }

        Validation result = new Validation();

        result.setId( validation.getId() );
        result.setName( validation.getName() );
        result.setType( validationTypeToValidationType( validation.getType() ) );
        result.setShortDescription( validation.getShortDescription() );
        result.setDescription( validation.getDescription() );
        result.setExperiment( validation.getExperiment() );
        result.setExperimentTemplate( validation.getExperimentTemplate() );
        result.setForEachAttribute( validation.getForEachAttribute() );

        return result;
    }

    protected Set<Validation> validationSetToValidationSet(Set<com.altatro.advice.registry.Validation> set) {
        if ( set == null ) {
            return null;
        }

        // Sizing for the default 0.75 load factor so the set does not resize while filling: 20
        // validations give 20 / 0.75 = 26.67, truncated to 26, plus 1 = 27; 5 validations give 7,
        // raised to the minimum of 16.
        Set<Validation> set1 = new LinkedHashSet<Validation>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( com.altatro.advice.registry.Validation validation : set ) {
            // Because the result is a set, mapped validations that compare equal collapse into one
            // entry.
            set1.add( validationToValidation( validation ) );
        }

        return set1;
    }

    /**
     * Converts description and validation set independently, so either may be null while the other
     * is present.
     */
    protected ValidationNeeded validationNeededToValidationNeeded(com.altatro.advice.registry.ValidationNeeded validationNeeded) {
        if ( validationNeeded == null ) {
            return null;
        }

        ValidationNeededDescription description = null;
        Set<Validation> validation = null;

        description = validationNeededDescriptionToValidationNeededDescription( validationNeeded.description() );
        validation = validationSetToValidationSet( validationNeeded.validation() );

        ValidationNeeded result = new ValidationNeeded( description, validation );

        return result;
    }

    /**
     * Like the other description helpers, only the summary is carried over.
     */
    protected ImplementedDescription implementedDescriptionToImplementedDescription(com.altatro.advice.registry.ImplementedDescription implementedDescription) {
        if ( implementedDescription == null ) {
            return null;
        }

        String summary = null;

        summary = implementedDescription.summary();

        ImplementedDescription result = new ImplementedDescription( summary );

        return result;
    }

    /**
     * Wraps the converted description; a null description yields an Implemented holding null.
     */
    protected Implemented implementedToImplemented(com.altatro.advice.registry.Implemented implemented) {
        if ( implemented == null ) {
            return null;
        }

        ImplementedDescription description = null;

        description = implementedDescriptionToImplementedDescription( implemented.description() );

        Implemented result = new Implemented( description );

        return result;
    }

    /**
     * The three status branches are converted independently; a status with only actionNeeded set
     * yields a Status whose other two parts are null.
     */
    protected Status statusToStatus(com.altatro.advice.registry.Status status) {
        if ( status == null ) {
            return null;
        }

        ActionNeeded actionNeeded = null;
        ValidationNeeded validationNeeded = null;
        Implemented implemented = null;

        actionNeeded = actionNeededToActionNeeded( status.actionNeeded() );
        validationNeeded = validationNeededToValidationNeeded( status.validationNeeded() );
        implemented = implementedToImplemented( status.implemented() );

        Status result = new Status( actionNeeded, validationNeeded, implemented );

        return result;
    }
}
