/*
 * Groups where the three parts of a tree metadata definition come from: resource infos for fields
 * and groupers, and a plain URL string for levels. The resource type and name it reports both come
 * from the fields part.
 */
package com.zalrizo.report.tree;

import com.zalrizo.util.resourceloader.IResourceInfo;

public class RPTTreeMetaDataResourceInfo implements IResourceInfo {

    private IResourceInfo fieldsMetaDataResourceInfo;
    private IResourceInfo groupersMetaDataResourceInfo;
    /**
     * Kept as a string rather than an IResourceInfo, so it plays no part in getResourceType or
     * getResourceName.
     */
    private String levelsMetaDataFileUrl;
    
    public RPTTreeMetaDataResourceInfo(IResourceInfo fieldsMetaDataResourceInfo, IResourceInfo groupersMetaDataResourceInfo, String levelsMetaDataFileUrl) {
        this.fieldsMetaDataResourceInfo = fieldsMetaDataResourceInfo;
        this.groupersMetaDataResourceInfo = groupersMetaDataResourceInfo;
        this.levelsMetaDataFileUrl = levelsMetaDataFileUrl;
    }

    /**
     * @return the fieldsMetaDataResourceInfo
     */
    public IResourceInfo getFieldsMetaDataResourceInfo() {
        return fieldsMetaDataResourceInfo;
    }

    /**
     * @return the groupersMetaDataResourceInfo
     */
    public IResourceInfo getGroupersMetaDataResourceInfo() {
        return groupersMetaDataResourceInfo;
    }

    /**
     * @return the levelsMetaDataFileUrl
     */
    public String getLevelsMetaDataFileUrl() {
        return levelsMetaDataFileUrl;
    }

    /**
     * The tree metadata is named by its fields part, so type and name are those of that part.
     */
    public String getResourceType() {
        return fieldsMetaDataResourceInfo.getResourceType();
    }

    /**
     * Like the type, the name is delegated to the fields part, which must therefore be non-null.
     */
    public Object getResourceName() {
        return fieldsMetaDataResourceInfo.getResourceName();
    }
    
    
    
}
