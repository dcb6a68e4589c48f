/*
 * Builds field sets from XML Fields elements looked up by their id attribute. An element with a
 * persisting attribute becomes a compound of two further sets fetched by id, and any other element
 * becomes a pattern set built from its Level children.
 */
package com.zalrizo.report.tree.persistence.fieldset;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

public class RPTTreePersistingFieldSetFactory {
    private static final String fieldSetTagName = "Fields";

    public IRPTTreePersistingFieldSet getFieldSet(String fieldSetId, XMLData rootData) {
        XMLData tagData = rootData.getDocumentPart(new XMLDataPathElement(fieldSetTagName, "id", fieldSetId));
        if (tagData == null) {
            GlobalSystem.getLogFacility().error().write("Field set with id='" + fieldSetId + "' is not defined");
            // A missing id is logged and yields null rather than an exception.
            return null;
        }
        return getFieldSet(tagData, rootData);
    }

    protected IRPTTreePersistingFieldSet getFieldSet(XMLData tagData, XMLData rootData) {
        String persistingFieldSetId = tagData.getAttributeStringValue("persisting", null);
        if (persistingFieldSetId != null) {
            String recoveryFieldSetId = tagData.getAttributeStringValue("recovery");

            // Both ids resolve through the same lookup, so a referenced set may itself be
            // compound.
            return new RPTTreePersistingCompoundFieldSet(getFieldSet(persistingFieldSetId, rootData), getFieldSet(recoveryFieldSetId, rootData));
        } else {
            return new RPTTreePersistingPatternFieldSet(tagData);
        }
    }
}
