/*
 * Command-line entry point that installs each package named in the arguments, in order.
 */
package com.zalrizo.util.packages;

public class InstallTask extends PackageTask
{

    public static void main(String[] args) throws Exception
    {
        String[] packagesToInstall = args;
        for (String name : packagesToInstall)
        {
            installPackage(name);
        }
    }

    /**
     * Errors from loading or installing one package are printed, and the loop goes on to the next
     * name.
     */
    private static void installPackage(String name) throws Exception
    {
        try
        {
            Package pkg = getPackage(name);
            pkg.install();
        }
        catch (Exception exc)
        {
            System.out.println("Error during installing package with name " + name);
            exc.printStackTrace();
        }
    }


}
