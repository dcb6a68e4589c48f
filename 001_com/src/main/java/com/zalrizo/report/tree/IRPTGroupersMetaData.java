/*
 * Named set of grouper metadata looked up by grouper identifier, with a count and flags marking a
 * grouper as public or default.
 */
package com.zalrizo.report.tree;

import com.zalrizo.util.IFieldsMetaData;

public interface IRPTGroupersMetaData extends IFieldsMetaData {
	
    public IRPTGrouperMetaData getGrouperMetaData(Object grouperIdentifier);

    public Object[] getGrouperIdentifiers();

    public int getGrouperCount();

    public String getName();

	public boolean isPublicGrouper(Object grouperIdentifier);

	public boolean isDefaultGrouper(Object grouperIdentifier);
}
