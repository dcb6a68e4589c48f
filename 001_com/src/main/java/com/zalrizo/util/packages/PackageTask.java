/*
 * Shared base for the install, upgrade and uninstall command-line tasks. It locates package files
 * on the classpath under setup/packages and builds Package objects that share one ActionRegistry.
 */
package com.zalrizo.util.packages;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.springframework.core.io.ClassPathResource;

abstract class PackageTask
{

    private static final String PACKAGES_DIR = "setup/packages";

    private static final String ACTIONS_FILE = PACKAGES_DIR + "/" + "actions.xml";

    private static final String PACKAGE_FILE_SUFFIX = ".package.xml";

    private static ActionRegistry actionRegistry;

    /**
     * Runs when the class is first initialized, which happens before any subclass's main runs, so
     * actions.xml is read before any package loads.
     */
    static
    {
        actionRegistry = new ActionRegistry(PackageTask.ACTIONS_FILE);
    }


    protected static File[] getPackageFiles()
    {
        return findFile(PACKAGES_DIR).listFiles(new PackageFileFilter());
    }

    protected static Package getPackage(String name)
    {
        // A name ending in .package.xml is used as a full classpath path; otherwise core becomes
        // setup/packages/core.package.xml.
        return getPackage(findFile(name.endsWith(PACKAGE_FILE_SUFFIX) ? name : PACKAGES_DIR + "/" + name + PACKAGE_FILE_SUFFIX));
    }

    /**
     * A resource that is missing or not backed by a file on disk surfaces as a RuntimeException,
     * which the file actions catch.
     */
    static File findFile(String name)
    {
        try
        {
            ClassPathResource classPathResource = new ClassPathResource(name);
            return classPathResource.getFile();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    protected static Package getPackage(File packageFile)
    {
        return new Package(actionRegistry, packageFile);
    }

    private static class PackageFileFilter implements FilenameFilter
    {

        public boolean accept(File dir, String name)
        {
            return name.endsWith(PACKAGE_FILE_SUFFIX);
        }

    }

}
