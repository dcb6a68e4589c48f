/*
 * Copies the file named by the action's from attribute to the path in its file attribute, creating
 * any missing parent directories first. Paths are resolved as classpath resources through
 * PackageTask.findFile. Any failure is printed as a warning instead of being thrown.
 */
package com.zalrizo.util.packages;

import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class CopyFileAction implements IAction
{


    public void initialize(XMLData params)
    {
    }

    public void perform(XMLData context) throws Exception
    {
        // copyFile takes the destination first, then the source.
        copyFile(context.getAttributeStringValue("file"), context.getAttributeStringValue("from"));
    }

    private static void copyFile(String to, String from)
    {
        try
        {
            System.out.println("\t\tCopying file " + from + " to " + to);
            File sourceFromFileAbs = PackageTask.findFile(from);
            // The target directory is found or created before any stream opens, and only the name
            // part of to is joined onto it.
            File toDirectoryOfFile = ensureParentDirectory(to);
            File destDestiationFileOfThePackage = new File(toDirectoryOfFile, new File(to).getName());
            FileChannel inputFileJarChannel = new FileInputStream(sourceFromFileAbs).getChannel();
            FileChannel outputFileJarChannel = new FileOutputStream(destDestiationFileOfThePackage).getChannel();
            try
            {
                // Copies the source in one transferTo from position 0. The output stream truncated
                // the destination on open, so an existing file is overwritten.
                inputFileJarChannel.transferTo(0, inputFileJarChannel.size(), outputFileJarChannel);
            }
            finally
            {
                if (inputFileJarChannel != null)
                {
                    inputFileJarChannel.close();
                }

                if (outputFileJarChannel != null)
                {
                    outputFileJarChannel.close();
                }
            }
        }
        catch (Exception exc)
        {
            System.out.println("WARNING: Cannot copy file: " + exc.getMessage());
        }
    }

    private static File ensureParentDirectory(String filePath)
    {
        return ensureDirectory(new File(filePath).getParent());
    }

    /**
     * Relies on findFile throwing when a directory is missing. It recurses to the nearest existing
     * ancestor, then creates each level on the way back. For example, with only action/remote
     * present, action/remote/1/2 creates 1 and then 2.
     */
    private static File ensureDirectory(String dirPath)
    {
        try
        {
            return PackageTask.findFile(dirPath);
        }
        catch (Exception exc)
        {
            File dirOwn = new File(dirPath);
            File parentDir = ensureDirectory(dirOwn.getParent());
            File newDirectory = new File(parentDir, dirOwn.getName());
            newDirectory.mkdir();
            return newDirectory;
        }
    }

    public static void main(String[] args)
    {
        ensureParentDirectory("action/remote/1/2/1.txt");
    }

}
