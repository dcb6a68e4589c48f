/*
 * Command-line entry point that uninstalls each package named in the arguments, in order.
 */
package com.zalrizo.util.packages;

public class UninstallTask extends PackageTask
{

    public static void main(String[] args) throws Exception
    {
        String[] packagesToUninstall = args;
        for (String name : packagesToUninstall)
        {
            uninstallPackage(name);
        }
    }

    /**
     * Errors from loading or uninstalling one package are printed, and the loop goes on to the
     * next name.
     */
    private static void uninstallPackage(String name) throws Exception
    {
        try
        {
            Package pkg = getPackage(name);
            pkg.uninstall();
        }
        catch (Exception exc)
        {
            System.out.println("Error during uninstalling package with name " + name);
            exc.printStackTrace();
        }
    }


}
