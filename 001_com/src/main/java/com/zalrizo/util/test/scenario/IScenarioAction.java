package com.zalrizo.util.test.scenario;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.ParameterizedType;

import javax.annotation.Nonnull;

/**
 * A scenario step whose parameters are typed as P.
 */
public interface IScenarioAction< P > {

    /**
     *  Executes the scenario action with typed parameters.
     *  @param parameters parameters for current scenario action instance
     *  @param values values for current scenario action
     *  @param context scenario execution context, used to pass data between scenario actions
     *  @throws InterruptedException
     *  @throws InvalidActionParameterException
     *  @throws ScenarioActionException
     */
    default public void perform( P parameters, IScenarioActionValues values, IScenarioExecutionContext context )
            throws ScenarioActionException, InvalidActionParameterException, InterruptedException {
        // Implementations override this typed overload; the default only throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Maps raw parameters to an instance of the parameters class and performs the typed action.
     * @throws ScenarioActionException when caught {@link ReflectiveOperationException}
     */
    default public void perform( IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context )
            throws ScenarioActionException, InvalidActionParameterException, InterruptedException {
        try {
            Class< P > parametersClass = this.getParametersClass();
            // With UnrecognizedParametersToValues on P, leftover parameters go into values instead
            // of failing.
            boolean mapWithValues = parametersClass.getAnnotation( UnrecognizedParametersToValues.class ) != null;
            // P needs an accessible no-arg constructor for newInstance.
            perform( parameters.map( parametersClass.newInstance(), mapWithValues ? values : null ), values, context );
        } catch ( ReflectiveOperationException rExc ) {
            throw new ScenarioActionException( rExc );
        }
    }

    /**
     *  Extracts scenario action parameter object class, either from the {@link ParameterClass} annotation
     *  or from the type argument of the implemented {@link IScenarioAction} interface
     */
    @Nonnull
    @SuppressWarnings("unchecked")
    default public Class< P > getParametersClass() throws ScenarioActionException {

        ParameterClass parameterClassAnnotation = getClass().getAnnotation( ParameterClass.class );
        if ( parameterClassAnnotation != null ) {
            return parameterClassAnnotation.value();
        }

        // Only interfaces declared directly on the class are examined, so a type argument
        // inherited from a superclass is not found.
        for ( AnnotatedType type : this.getClass().getAnnotatedInterfaces() ) {
            if ( type.getType() instanceof ParameterizedType ) {
                ParameterizedType parameterizedType = (ParameterizedType) type.getType();
                if ( parameterizedType.getRawType() == IScenarioAction.class ) {
                    // The cast assumes the type argument is a plain class; a nested generic type
                    // such as List<X> is not a Class.
                    return (Class< P >) parameterizedType.getActualTypeArguments()[0];
                }
            }
        }
        throw new ScenarioActionException( "Action class " + this.getClass().getName() + " should have " + ParameterClass.class.getName() + " annotation" );
    }

}
