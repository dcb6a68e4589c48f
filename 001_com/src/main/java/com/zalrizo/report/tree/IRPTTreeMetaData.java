/*
 * Tree metadata pairing levels metadata with groupers metadata, with a structure check that may
 * throw a metadata exception.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.util.metadata.IMetaData;

public interface IRPTTreeMetaData extends IMetaData {
	
	public IRPTLevelsMetaData getLevelsMetaData();

    public IRPTGroupersMetaData getGroupersMetaData();
    
    public void checkStructure() throws RPTMetaDataException;    
}
