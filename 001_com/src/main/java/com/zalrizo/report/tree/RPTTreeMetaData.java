/*
 * Holds a tree report's identifier together with its levels, fields and groupers metadata, and
 * validates them as soon as it is built. The constructor stores the four parts and then calls
 * checkStructure, so an inconsistent definition fails with an RPTMetaDataException instead of
 * producing an object. Resource info is not a constructor argument: it stays null until
 * setResourceInfo is called.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.resourceloader.IResourceInfo;

public class RPTTreeMetaData 
                implements IRPTTreeMetaData {

    private Object                   identifier;
    private IRPTLevelsMetaData       levelsMetaData;
    private IFieldsMetaData        fieldsMetaData;
    private IRPTGroupersMetaData groupersMetaData;
    private IResourceInfo            resourceInfo;
    
    public RPTTreeMetaData(Object identifier,
                             IRPTLevelsMetaData levelsMetaData,
                             IFieldsMetaData fieldsMetaData,
                             IRPTGroupersMetaData groupersMetaData) throws RPTMetaDataException {
        this.identifier      = identifier;
        this.levelsMetaData  = levelsMetaData;
        this.fieldsMetaData  = fieldsMetaData;
        this.groupersMetaData = groupersMetaData;
        
        // Runs only after every field is assigned, because it reads fieldsMetaData and hands this
        // whole object to the levels check; a null fieldsMetaData or levelsMetaData ends
        // construction with a NullPointerException here.
        checkStructure();
    }
    
    
    public Object getIdentifier() {
        return identifier;
    }

    public IRPTLevelsMetaData getLevelsMetaData() {
        return levelsMetaData;
    }
    
    public IFieldsMetaData getFieldsMetaData() {
        return fieldsMetaData;
    }

    public IRPTGroupersMetaData getGroupersMetaData() {
        return groupersMetaData;
    }

	@Override
	public IResourceInfo getResourceInfo() {
		return resourceInfo;
	}

	public void setResourceInfo(IResourceInfo resourceInfo) {
		this.resourceInfo = resourceInfo;
	}

    public void checkStructure() throws RPTMetaDataException {
        
        IFieldMetaData []fieldsMetaDatas = fieldsMetaData.getAllFieldMetaDatas();
        for (int i = 0; i < fieldsMetaDatas.length; i++) {
            // Only fields that implement IRPTTreeFieldMetaData validate themselves; any other
            // field metadata is skipped.
            if (fieldsMetaDatas[i] instanceof IRPTTreeFieldMetaData)
                ((IRPTTreeFieldMetaData) fieldsMetaDatas[i]).checkStructure();
        }
        // Levels are checked after the fields, against the complete tree metadata.
        levelsMetaData.checkStructure((IRPTTreeMetaData)this);
        
    }
    
    public String toString() {
        return "Identifier: " + this.getIdentifier() +
               " fieldsMetaData: " + this.getFieldsMetaData() +
               " levelsMetaData: " + this.getLevelsMetaData() ;
    }

}
