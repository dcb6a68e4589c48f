/*
 * Iterator over fields that also exposes the group being walked.
 */
package com.zalrizo.eltrader.message;

import java.util.Iterator;

public interface IELTGroupFieldsIterator extends Iterator<ELTField> {

    ELTFieldGroup getGroup();

}
