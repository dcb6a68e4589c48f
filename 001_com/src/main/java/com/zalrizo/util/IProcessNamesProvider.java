package com.zalrizo.util;

/**
 * Knows the process types of the deployment and the names of their processes.
 */
public interface IProcessNamesProvider
{
    /**
     * The process types that have a mapping of their own.
     */
    public String[] getAllMappedProcessTypes();

    /**
     * The process types a process with the given id may be of.
     */
    public String[] getPossibleProcessTypes(String processId);
}
