package com.zalrizo.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * Rewrites XML text with one element per line, indented by nesting level.
 */
public class XMLBeautify
{
    /**
     * What to do with a file: lay it out indented, or put it all on one line.
     */
    public static enum Operation
    {
        beautify, compact
    }

    /**
     * The indented text of the document with its XML declaration, or null if it has no root.
     */
    public static String XMLByDocBeautify(Document doc)
    {
        // Null for a null document or one without a root element.
        if (null == doc || null == doc.getDocumentElement())
            return null;
        return new XMLData(doc.getDocumentElement()).stringValue(true, true);
    }

    /**
     * Rewrites the file, or with recursive every .xml file below the directory.
     */
    public static void XMLByPathBeautify(Operation operation, File path, boolean recursive) throws IOException
    {
        if (path.isDirectory())
        {
            File[] files = path.listFiles();
            // listFiles gives null when the directory cannot be listed; it is then passed over
            // without error.
            if (null == files)
                return;
            for (File f : files)
            {
                // Subdirectories are followed only when recursive, files only with a .xml name in
                // any case; a file given directly is rewritten whatever its name.
                if (f.isDirectory() ? recursive : f.getName().toLowerCase().endsWith(".xml"))
                    XMLByPathBeautify(operation, f, recursive);
            }
            return;
        }
        final XMLData data;
        InputStream in = new FileInputStream(path);
        try
        {
            data = new XMLData(in);
        }
        catch (XMLBadDataException e)
        {
            throw new IOException("Cannot parse " + path + ": " + e.getMessage(), e);
        }
        finally
        {
            // Closed before the same file is opened again for writing.
            in.close();
        }
        String text = Operation.beautify == operation ? data.stringValue(true, true)
            : data.stringValue(XMLData.FORMAT_ONE_LINE, true);
        OutputStream out = new FileOutputStream(path);
        try
        {
            // UTF-8 matches the encoding named in the written declaration.
            out.write(text.getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }
}
