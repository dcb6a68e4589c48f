/*
 * Static file helpers that read a file into a line array and delete, copy or sync directory trees.
 * deleteDirectory, cleanDirectory and forceDelete call each other: cleanDirectory empties a folder
 * by calling forceDelete on each entry, which calls deleteDirectory for subfolders. copyDirectory
 * overwrites existing targets but leaves extra ones in place, while syncDirectory also removes
 * target entries that are absent from the source.
 */
package com.zalrizo.util.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileUtils
{
    public static String[] readLines(File file) throws IOException
    {
        // Reading is delegated to Commons IO; this overload decodes with the platform default
        // charset.
        List<String> lines = org.apache.commons.io.FileUtils.readLines(file);
        return lines.toArray(new String[lines.size()]);
    }

    public static void deleteDirectory(File directory) throws IOException
    {
        // A missing directory counts as already deleted, so no exception is raised.
        if (directory.exists())
        {
            // The directory is emptied first because File.delete removes only empty directories.
            cleanDirectory(directory);
            if (!directory.delete())
            {
                String message = "Unable to delete directory " + directory + ".";
                throw new IOException(message);
            }
        }
    }

    public static void cleanDirectory(File directory) throws IOException
    {
        if (!directory.exists())
        {
            String message = directory + " does not exist";
            throw new IllegalArgumentException(message);
        }

        if (!directory.isDirectory())
        {
            String message = directory + " is not a directory";
            throw new IllegalArgumentException(message);
        }

        File[] files = directory.listFiles();

        if (files == null)
        {
            // null if security restricted
            throw new IOException("Failed to list contents of " + directory);
        }

        IOException temp = null;

        // A failed entry does not stop the loop: every entry is attempted, and only the last
        // IOException caught is rethrown afterwards.
        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];

            try
            {
                forceDelete(file);
            }
            catch (IOException ioe)
            {
                temp = ioe;
            }
        }

        if (null != temp)
        {
            throw temp;
        }
    }

    public static void forceDelete(File file) throws IOException
    {
        // Directories go through deleteDirectory, so their contents are removed recursively before
        // the folder itself.
        if (file.isDirectory())
        {
            deleteDirectory(file);
        }
        else
        {
            // The existence check separates a missing file, reported as FileNotFoundException,
            // from one that exists but cannot be deleted.
            if (!file.exists())
            {
                throw new FileNotFoundException("File does not exist: " + file);
            }

            if (!file.delete())
            {
                String message = "Unable to delete file: " + file;
                throw new IOException(message);
            }
        }
    }

    /**
     * Copies a directory to another directory
     * 
     * @param fromDir
     * @param toDir
     * @throws IOException
     */
    public static void copyDirectory(File fromDir, File toDir) throws IOException
    {
        // Creates toDir and any missing parents; when toDir already exists this does nothing.
        toDir.mkdirs();
        File[] files = fromDir.listFiles();
        // listFiles returns null when fromDir is not a directory or cannot be read, and then
        // nothing is copied.
        if (files != null)
        {
            for (File file : files)
            {
                File dest = new File(toDir, file.getName());
                if (file.isDirectory())
                {
                    copyDirectory(file, dest);
                }
                else
                {
                    Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Syncronizes a target directory with files from the source directory.
     * Entries in the target directory that are not in the source directory
     * are deleted.
     * 
     * @param srcDir
     * @param destDir
     * @throws IOException
     */
    public static void syncDirectory(File srcDir, File destDir) throws IOException
    {
        Set<String> files = null;
        // mkdirs returns true only when it created destDir, so the target was new and empty; the
        // set of existing names is built only when it returns false.
        if (!destDir.mkdirs())
        {
            String[] contents = destDir.list();
            if (contents != null && contents.length > 0)
            {
                files = new HashSet<>();
                Collections.addAll(files, contents);
            }
        }

        File[] sources = srcDir.listFiles();
        if (sources != null)
        {
            for (File fileSource : sources)
            {
                String filename = fileSource.getName();
                File fileDest = new File(destDir, filename);
                if (fileSource.isDirectory())
                {
                    syncDirectory(fileSource, fileDest);
                }
                else
                {
                    Files.copy(fileSource.toPath(), fileDest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // Names found in the source are struck from the set, leaving only target entries
                // with no source counterpart, e.g. target a, b, c with source a, b leaves c for
                // deletion.
                if (files != null)
                {
                    files.remove(filename);
                }
            }
        }
        if (files != null && !files.isEmpty())
        {
            for (String filename : files)
            {
                File fileDest = new File(destDir, filename);
                if (fileDest.isDirectory())
                {
                    deleteDirectory(fileDest);
                }
                else
                {
                    fileDest.delete();
                }
            }
        }
    }
}
