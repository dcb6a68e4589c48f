/*
 * Defaulter custom action that applies a set of rules through a helper translating domain keys
 * into field names. initialize() builds the converter from the class named by params and the rules
 * from the "Rules" section of the advanced params; perform() then wraps the caller's helper and
 * runs a Defaulter over it. Subclasses decide how rules are parsed and how the helper is wrapped.
 */
package com.zalrizo.util.domainterm;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.Defaulter;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterCustomAction;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.xml.XMLData;

public abstract class AbstractDomainRulesCustomAction implements IDefaulterCustomAction {

    private static final String RULES_SECTION = "Rules";

    private IDefaulterRulesContainer rulesContainer;
    private IDomainTermConverter converter;

    @Override
    public void initialize(Object params, XMLData advancedParams) {
        if (params == null)
            throw new IllegalArgumentException("param should be defined");

        if (advancedParams == null)
            throw new IllegalArgumentException("Advanced params should be defined");

        // params.toString() is taken as a class name to instantiate; the cast fails if the created
        // object is not an IDomainTermConverter.
        converter = (IDomainTermConverter) UtilityFunctions.instantiateObject(params.toString());
        if (converter == null)
            throw new IllegalArgumentException("Could not create an instance of " + IDomainTermConverter.class.getName()
                                               + " from param='" + params + "'.");

        XMLData rulesSection = advancedParams.getDocumentPart(RULES_SECTION, false);
        if (rulesSection != null) {
            try {
                rulesContainer = xmlToRules(rulesSection);
            } catch (Exception e) {
                GlobalSystem.getLogFacility().error().write("Error creating rule container. Advances params are:" +
                                                            advancedParams.stringValue(true));
                GlobalSystem.getLogFacility().error().write(e);
            }
        } else {
            throw new IllegalArgumentException("Advanced params should contain Rules section. Advances params are:\n" +
                                               advancedParams.stringValue(true));
        }
    }

    @Override
    public void perform(IDefaulterHelper context) throws DefaulterException {
        if (rulesContainer != null) {
            // The converter gets the original helper before the wrapper that calls it is built and
            // used, and is uninitialized after defaulting returns.
            converter.setOriginalHelper(context);
            IDefaulterHelper wrappedContext = createDomainHelper(context, converter);

            new Defaulter(rulesContainer).applyDefaulting(wrappedContext, true);

            converter.uninitialize();
        } else {
            GlobalSystem.getLogFacility().error().write("Cannot perform action: rule container was not created.");
        }
    }

    protected abstract IDefaulterRulesContainer xmlToRules(XMLData xmlData) throws Exception;

    protected abstract IDefaulterHelper createDomainHelper(IDefaulterHelper orginalHelper, IDomainTermConverter converter);
}
