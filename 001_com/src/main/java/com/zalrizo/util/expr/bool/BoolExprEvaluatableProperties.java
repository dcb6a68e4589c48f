/*
 * Lets configuration properties act as the value source of a boolean expression by adapting a
 * Configurator to IValueProvider; the constructors only pass their arguments on to Configurator.
 */
package com.zalrizo.util.expr.bool;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.IValueProvider;

import java.util.Properties;

/**
 * Special version of Configurator, which can be used in boolean expression
 * evaluation as {@link IValueProvider}
 * 
 */
public class BoolExprEvaluatableProperties extends Configurator implements
		IValueProvider {

	private static final long serialVersionUID = 1L;

	@Override
	public Object getValue(Object id) {
		// Only String ids are looked up, with a null default, so a numeric tag yields null and the
		// caller can fall back to the field identifier.
		if (id instanceof String) {
			return getPropertyStringValue((String) id, null);
		}
		return null;
	}

	public BoolExprEvaluatableProperties() {
		super();
	}

	public BoolExprEvaluatableProperties(Properties props) {
		super(props);
	}

	public BoolExprEvaluatableProperties(String configFileName)
			throws BadConfigFileException {
		super(configFileName);
	}

	public BoolExprEvaluatableProperties(String configFileName, Properties props)
			throws BadConfigFileException {
		super(configFileName, props);
	}

}
