/*
 * Parses the Rules section with the shared XML rules converter and wraps the caller's helper in a
 * DomainDefaulterHelper.
 */
package com.zalrizo.util.domainterm;

import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.defaulting.xml.XMLDefaulterRulesContainerConverter;
import com.zalrizo.util.xml.XMLData;

public class DefaulterDomainRulesCustomAction extends AbstractDomainRulesCustomAction {

    @Override
    protected IDefaulterRulesContainer xmlToRules(XMLData advancedParams) throws Exception {
        IDefaulterRulesContainer container = null;

        XMLDefaulterRulesContainerConverter converter = XMLDefaulterRulesContainerConverter.getSharedInstance();
        container = converter.convertFromXMLData(null, advancedParams);

        return container;
    }

    @Override
    protected IDefaulterHelper createDomainHelper(IDefaulterHelper orginalHelper, IDomainTermConverter converter) {
        return new DomainDefaulterHelper(orginalHelper, converter);
    }
}
