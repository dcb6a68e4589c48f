/*
 * Command-line entry point that upgrades packages. With no arguments it upgrades every
 * .package.xml file in the packages directory; otherwise it upgrades each package named in the
 * arguments.
 */
package com.zalrizo.util.packages;

import java.io.File;

public class UpgradeTask extends PackageTask
{

    public static void main(String[] args)
    {
        if (args.length == 0)
        {
            File[] packageFiles = getPackageFiles();
            for (File file : packageFiles)
            {
                Package pkg = getPackage(file);
                upgradePackage(pkg);
            }
        }
        else
        {
            String[] packagesToUpgrade = args;
            for (String name : packagesToUpgrade)
            {
                Package pkg = PackageTask.getPackage(name);
                upgradePackage(pkg);
            }
        }
    }

    /**
     * Only exceptions from upgrade are caught here. A package that fails to load in main throws
     * out of main and stops the remaining packages.
     */
    private static void upgradePackage(Package pkg)
    {
        try
        {
            pkg.upgrade();
        }
        catch (Exception exc)
        {
            System.out.println("Error during upgrading package " + pkg.getName());
            exc.printStackTrace();
        }
    }


}
