/*
 * Deletes the file named by the action's file attribute, resolved through the classpath. A lookup
 * failure is printed as a warning, not thrown.
 */
package com.zalrizo.util.packages;

import com.zalrizo.util.xml.XMLData;

import java.io.File;

public class RemoveFileAction implements IAction
{


    public void initialize(XMLData params)
    {
    }

    public void perform(XMLData context) throws Exception
    {
        String filePath = context.getAttributeStringValue("file");

        System.out.println("\t\tRemoving file " + filePath);

        try
        {
            File fileOwn = PackageTask.findFile(filePath);
            fileOwn.delete();
        }
        catch (Exception exc)
        {
            System.out.println("WARNING: Cannot remove file: " + exc.getMessage());
        }
    }


}
