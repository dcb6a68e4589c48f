package com.zalrizo.report.util;

import com.zalrizo.util.resourceloader.ResourceInfo;

/**
 * A resource info for a workspace passed to a resource loader.
 */
public class RPTWorkspaceResourceInfo<Identifier> extends ResourceInfo<Identifier>
{

    /**
     * Constructor.
     * 
     * @param type workspace type.
     * @param path identifier of the workspace.
     */
    public RPTWorkspaceResourceInfo(String type, Identifier path)
    {
        // Passes type and identifier unchanged to ResourceInfo and adds no state of its own.
        super(type, path);
    }

}
