/*
 * Makes text substitutions in files. The file attribute lists Spring resource patterns separated
 * by semicolons. Each replace child gives from and to strings, applied to every matching file.
 * Each file is read whole, edited in memory and written back even if nothing matched.
 */
package com.zalrizo.util.packages;

import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class ReplaceAction implements IAction
{


    public void initialize(XMLData context)
    {
    }

    public void perform(XMLData context) throws Exception
    {
        try
        {
            String[] fileNames = context.getAttributeStringValue("file").split(";");
            ResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();

            for (String fileName : fileNames)
            {
                Resource[] resolvedFiles = resourceResolver.getResources(fileName);
                for (Resource pathFile : resolvedFiles)
                {
                    File file = pathFile.getFile();
                    StringBuilder content = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        // Lines are rejoined with CRLF, so the rewritten file has CRLF endings
                        // throughout, including after its last line.
                        content.append(line).append("\r\n");
                    }
                    reader.close();

                    // Replacements run in element order, each on the text the earlier ones
                    // produced.
                    for (XMLData replaceAction : context.getChildrenByTagName("replace"))
                    {
                        String replaceFrom = replaceAction.getAttributeStringValue("from");
                        String replaceTo = replaceAction.getAttributeStringValue("to");

                        System.out.println("\t\tReplacing from '" + replaceFrom + "' to '" + replaceTo + "' in file " + pathFile.getFilename());

                        int from = 0;
                        int pos;
                        while ((pos = content.indexOf(replaceFrom, from)) >= 0)
                        {
                            content.replace(pos, pos + replaceFrom.length(), replaceTo);
                            // Scanning resumes after the inserted text, so a to string that
                            // contains from is not replaced again. For example, from a to ba turns
                            // aaa into bababa in three replacements.
                            from = pos + replaceTo.length();
                        }
                    }

                    FileWriter fileWriter = new FileWriter(file);
                    fileWriter.write(content.toString());
                    fileWriter.close();
                }
            }
        }
        catch (Exception exc)
        {
            // One failure ends the whole action, and the exception is not rethrown. Files already
            // written stay changed; later files are left alone.
            System.out.println("WARNING: Cannot replace in file: " + exc.getMessage());
        }
    }


}
