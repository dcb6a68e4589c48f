/*
 * Console command that lists resources under a directory and tries to read each one as a stored
 * RMI reference. It writes one "name: reference" line per resource, then adds lines for registered
 * inward adapters whose names matched no listed file. commandEntered runs parseOptions, which
 * fills the instance fields, and then writeResourceReferences. That method calls getResources,
 * which walks either the directory system or the file system, optionally recursively. The static
 * file filters are shared between calls. Failures return -1 and success returns 0.
 */
package com.zalrizo.rmi;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.UtilityFunctions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This program tries to convert all files in the configured directory to RMI references.
 * If a file is not a reference, "Cannot read reference." (or the stack trace in verbose mode) is written instead.
 * If the file is converted successfully the RMI reference content is written to the output writer.
 * Afterwards the remaining RMI inward adapters are dumped.
 *
 */
public class RMICmdRefDump implements ICmdHandler 
{
    //----------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------
    public static final String COMMAND_NAME="rmiDump";
    
    public static final String COMMAND_DESCRIPTION="Display RMI Dump";
    
    /**
     * Combined with the syntax generated from the option table whenever parseOptions prints usage.
     */
    private static final String usageText = 
        "Try to convert all files in the current directory to RMI references and show anonymous RMI inward adapters."+
        "\nusage: "+ COMMAND_NAME;

    //------------------------------------------------------------------------------------
    // Constants: Options 
    //------------------------------------------------------------------------------------
    private static final class OPTION_MODE
    {
        /**
         * The mode's value becomes the second entry of each option's metadata array in addOption;
         * every option below uses the optional mode.
         */
        public static final OPTION_MODE REQUIRED_OPTION = new OPTION_MODE(1);
        public static final OPTION_MODE OPTIONAL_OPTION = new OPTION_MODE(0);
        
        public int getValue()
        {
            return value;
        }
        
        private int value;
        private OPTION_MODE(int value)
        {
            this.value = value;
        }
    }
    
    /**
     * Each option is a name, a mode and an argument count: help, recursive, absPath and verbose
     * are switches with zero arguments, while dir and filter take one.
     */
    private static final String helpOptionName = "help";
    private static final OPTION_MODE helpOptionMode = OPTION_MODE.OPTIONAL_OPTION; 
    private static final int helpOptionArgCount = 0;

    private static final String recursiveOptionName = "recursive";
    private static final OPTION_MODE recursiveOptionMode = OPTION_MODE.OPTIONAL_OPTION; 
    private static final int recursiveOptionArgCount = 0;
    private static final Boolean recursiveOptionDefault = Boolean.FALSE;
    
    private static final String dirOptionName = "dir";
    private static final OPTION_MODE dirOptionMode = OPTION_MODE.OPTIONAL_OPTION; 
    private static final int dirOptionArgCount = 1;
    
    private static final String filterOptionName = "filter";
    private static final OPTION_MODE filterOptionMode = OPTION_MODE.OPTIONAL_OPTION; 
    private static final int filterOptionArgCount = 1;
    
    private static final String absPathOptionName = "absPath";
    private static final OPTION_MODE absPathOptionMode = OPTION_MODE.OPTIONAL_OPTION; 
    private static final int absPathOptionArgCount = 0;

    private static final String verboseOptionName = "verbose";
    private static final OPTION_MODE verboseOptionMode = OPTION_MODE.OPTIONAL_OPTION; 
    private static final int verboseOptionArgCount = 0;

    //----------------------------------------------------------------------------
    // Definitions
    //----------------------------------------------------------------------------
    private static class FilesOnly_Filter implements FileFilter
    {
        /**
         * Accepts regular files and rejects directories.
         */
        public boolean accept(File candidate)
        {
            return candidate.isFile();
        }
    }
    
    private static final FileFilter filesOnlyFilter = new FilesOnly_Filter();

    private static class Pattern_Filter extends FilesOnly_Filter
    {
        /**
         * Holds the name pattern applied by accept; setPattern returns the previous pattern.
         */
        String pattern_;
        public String setPattern(String filter)
        {
            String result = pattern_;
            pattern_ = filter;
            return result;
        }
        
        public boolean accept(File candidate)
        {
            // A candidate passes only if it is a file and its name matches the pattern under
            // UtilityFunctions.isStringLike.
            return super.accept(candidate) // Files only
                && UtilityFunctions.isStringLike(candidate.getName(), pattern_); 
        }
    }
    /**
     * A single static instance; listFilesRecursively sets its pattern before each listing, so the
     * pattern in force is whichever was set last.
     */
    private static final Pattern_Filter patternFilter = new Pattern_Filter();

    private static class DirsOnly_Filter implements FileFilter
    {
        public boolean accept(File candidate)
        {
            return candidate.isDirectory();
        }
    }
    private static final FileFilter dirsOnlyFilter = new DirsOnly_Filter();

    static class Grep
    {
        public interface Filter
        {
            public boolean accept(String candidate);
        }
        
        /**
         * Keeps the accepted elements in their original order and returns an empty array when none
         * pass.
         */
        public static String[] grep(String[] list, Filter filter)
        {
            List result = new ArrayList();
            
            for (int i = 0; i < list.length; i++)
            {
                if (filter.accept(list[i]))
                {
                    result.add(list[i]);
                }
            }
            return (String[])result.toArray(new String[]{});
        }
    }
    
    //----------------------------------------------------------------------------
    // Fields
    //----------------------------------------------------------------------------
    private boolean verbose = false;
    /**
     * These starting values are replaced whenever parseOptions succeeds; recursive, for example,
     * becomes false unless the recursive option is given.
     */
    private String filter = "";
    private String dir = "";
    private boolean recursive = true;
    private boolean absPath = false;
    
    //----------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------
    //----------------------------------------------------------------------------
    // Methods: Command Line Parsing
    //----------------------------------------------------------------------------
    private Map addOption(Map options, String optionName, OPTION_MODE optionMode, int optionArgCount)
    {
        // Metadata layout is {argument count, mode}; dir, for example, is stored as {1, 0}.
        int[] optionMetaData = new int[]{optionArgCount,optionMode.getValue()};
        options.put(optionName,optionMetaData);
        return options;
    }
    
    private int parseOptions(String[] arguments, Writer outWriter)
    {
        // Stays -1 unless the options were read.
        int result = -1;

        CmdArgParser cmdArgParser = new CmdArgParser(arguments);
        // Initial map capacity comes from the prime helper; six options are registered.
        HashMap validOptionMetaData = new HashMap(
            PrimeNumbers.getNearestGreaterPrime(10));

        addOption(validOptionMetaData, helpOptionName, helpOptionMode, helpOptionArgCount);
        addOption(validOptionMetaData, recursiveOptionName, recursiveOptionMode, recursiveOptionArgCount);
        addOption(validOptionMetaData, dirOptionName, dirOptionMode, dirOptionArgCount);
        addOption(validOptionMetaData, filterOptionName, filterOptionMode, filterOptionArgCount);
        addOption(validOptionMetaData, absPathOptionName, absPathOptionMode, absPathOptionArgCount);
        addOption(validOptionMetaData, verboseOptionName, verboseOptionMode, verboseOptionArgCount);
        cmdArgParser.setValidOptionMetaData(validOptionMetaData);
        
        boolean displayUsage = false;
        
        // Invalid arguments or the help switch lead to printing usage and returning -1.
        if (!cmdArgParser.isValid() || cmdArgParser.isOptionSet(helpOptionName))
        {
            displayUsage = true;
        }
        else
        if(arguments.length == 0)
        {
            // With no arguments, usage is printed only as a hint; parsing continues with defaults
            // and returns 0, so the dump still runs.
            UtilityFunctions.writeln(outWriter,
                usageText
                +CmdArgParser.generateValidSyntax(validOptionMetaData)
                +"\n", true);
        }
        
        //Getting options
        if (!displayUsage)
        {
            verbose = cmdArgParser.isOptionSet(verboseOptionName);
            // A missing filter gives null, which later means no name filtering.
            filter = cmdArgParser.getOptionValue(filterOptionName, null);
            // Without the dir option, the RMI folder under the objects home is scanned.
            dir = cmdArgParser.getOptionValue(dirOptionName, 
                DirectorySystem.getObjectsHome()+"/RMI");
            recursive = cmdArgParser.isOptionSet(recursiveOptionName);
            absPath = cmdArgParser.isOptionSet(absPathOptionName);
            result = 0;
        }
        else
        {
            UtilityFunctions.writeln(outWriter,
                                     usageText
                                     +CmdArgParser.generateValidSyntax(validOptionMetaData)
                                     , true);
        }
        return result;
    }


    //----------------------------------------------------------------------------
    // Methods: Main
    //----------------------------------------------------------------------------
    private static String stackTraceToString(Throwable t) 
    {
        // The stack trace is captured into memory so it can be written to the command's writer.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
        t.printStackTrace( new PrintStream(baos,true));
        return baos.toString();
    }
    
    /**
     * Lists files depth-first: first the matching files of this directory, then those of each
     * subdirectory in turn. Throws IOException if the entry point is not a directory.
     */
    private static File[] listFilesRecursively(File entryPoint, String filter, boolean recursive) 
    throws IOException
    {
        File[] result = null;
        
        if (!entryPoint.isDirectory())
        {
            throw new IOException("'"+entryPoint.getAbsolutePath()+"' is not a directory.");
        }
        
        // Entry point is a directory
        FileFilter resultFilter = filesOnlyFilter;
        // A null filter keeps all files; otherwise the shared pattern filter is set up and used.
        if (null != filter)
        {
            patternFilter.setPattern(filter);
            resultFilter = patternFilter;
        }
        result = entryPoint.listFiles(resultFilter);

        if (recursive)
        {
            File[] subdirs = entryPoint.listFiles(dirsOnlyFilter);
            // listFiles returns null when a directory cannot be read, so null is checked before
            // the loop.
            if ((null != subdirs) && (subdirs.length > 0))
            {
                for (int i = 0; i < subdirs.length; i++)
                {
                    result = UtilityFunctions.uniteArrays(result, 
                        listFilesRecursively(subdirs[i],filter,recursive));
                }
            }
        }
        
        return result;
    }
    
    /**
     * Directory-system counterpart of listFilesRecursively, working on resource names through
     * SimpleDirectoryAccess and throwing DirectoryException for a non-folder.
     */
    private static String[] listResourceNamesRecursively(final String entryPoint, 
                                                         final String filter, 
                                                         boolean recursive) 
    throws DirectoryException
    {
        String[] result = null;
        
        if (!SimpleDirectoryAccess.isFolder(entryPoint))
        {
            throw new DirectoryException("\""+entryPoint+"\" is not a directory.");
        }
        
        // Entry point is a directory
        result = Grep.grep(SimpleDirectoryAccess.listResourceNames(entryPoint), 
            new Grep.Filter() 
        {
            public boolean accept(String candidate) 
            {
                // A null filter accepts every name.
                return filter==null || UtilityFunctions.isStringLike(candidate, filter);
            }
        });

        if (recursive)
        {
            String[] subdirs = SimpleDirectoryAccess.listFolderNames(entryPoint);
            for (int i = 0; i < subdirs.length; i++)
            {
                result = UtilityFunctions.uniteArrays(result, 
                    listResourceNamesRecursively(subdirs[i],filter,recursive));
            }
        }
        
        return result;
    }

    /**
     * Resolves the protocol of uri, lists matching resources recursively if requested, and returns
     * the names prefixed with that protocol.
     */
    public static String[] getResources(String uri, String filter, boolean recursive)
    throws IOException, DirectoryException
    {
        String[] result = new String[0];

        String protocol = UtilityFunctions.getResourceProtocolName(uri);
        
        // Without a protocol, the directory system is checked before the file system, so a uri
        // present in both resolves to "directory".
        if (protocol == null || protocol.isEmpty())
        {
            // protocol is not given
            // => check if uri is a resource of the directory system
            if (SimpleDirectoryAccess.containsResource(uri))
            {
                protocol = "directory";
            }
            // => check if uri exists in the file system
            else if (new File(uri).exists())
            {
                protocol = "file";
            }
        }

        // remove protocol definition
        String dir = UtilityFunctions.replace(uri, protocol + "://", "");

        if(protocol.equals("directory"))
        {
            result = listResourceNamesRecursively(dir, filter, recursive);
        }
        else if(protocol.equals("file"))
        {
            File[] files = listFilesRecursively(new File(dir),filter,recursive);
            // File objects are turned into path strings so both branches return names.
            result = UtilityFunctions.toStringArray(files);
        }
        else
        {
            // Any protocol other than the two handled ones is rejected.
            throw new IOException("\""+protocol+"\" protocol is not supported.");
        }
        
        // add resource protocol
        if(protocol != null && !protocol.isEmpty())
        {
            for (int i = 0; i < result.length; i++)
                result[i] = (protocol+"://"+result[i]);
        }
            
        return result;
    }
    
    private int writeResourceReferences(Writer writer)
    {
        try
        {
            String[] resourceNames = getResources(this.dir, this.filter, this.recursive);
            // Records the file names already dumped so matching adapters are not written a second
            // time.
            Set adapters = new HashSet(PrimeNumbers.getNearestGreaterPrime(resourceNames.length));
            
            // Dump references in files
            for (int i = 0; i < resourceNames.length; i++)
            {
                String adapterName = UtilityFunctions.getFileName(resourceNames[i]);
                adapters.add(adapterName);
                
                // absPath chooses between the full resource name and the bare file name in the
                // output.
                if(this.absPath)
                {
                    writer.write(resourceNames[i]);
                }
                else
                {
                    writer.write(adapterName);
                }
                writer.write(": ");
                // Each entry has its own handler, so one unreadable resource writes a message and
                // the loop moves on.
                try
                {
                    // The loaded bytes become a string, which RMIDump renders as readable
                    // reference text.
                    String byteString = UtilityFunctions.bytesToString(ResourceLoader.getInstance().loadResource(resourceNames[i]));
                    String refString = RMIDump.refToString(byteString);
                    writer.write(refString);
                }
                catch(Throwable e)
                {
                    if(verbose)
                    {
                        writer.write(stackTraceToString(e));
                    }
                    else
                    {
                        writer.write("Cannot read reference.");
                    }
                }
                writer.write("\n");
            }
            
            // Dump remaining referenced adapters
            IRMIInwardAdapter[] adapterArray = RMIInwardAdapterBase.getAllAdapters();
            // Goes through every registered inward adapter and dumps those not already covered by
            // a file.
            for (int i = 0; i < adapterArray.length; i++)
            {
                String adapterName = adapterArray[i].getConfigProvider().getAdapterName();
                if(!adapters.contains(adapterName))
                {
                    // An adapter without a configured name is labelled by its short class name.
                    writer.write(((adapterName!=null)?adapterName:UtilityFunctions.getShortClassName(adapterArray[i].getClass()))
                            + ": ");
                    try
                    {
                        // The live adapter's reference is serialized to a string and rendered the
                        // same way as the file contents.
                        String refString = RMIUtilityFunctions.object_to_string((Remote)adapterArray[i]);
                        refString = RMIDump.refToString(refString);
                        writer.write(refString);
                    }
                    catch(Throwable e)
                    {
                        if(verbose)
                        {
                            writer.write(stackTraceToString(e));
                        }
                        else
                        {
                            writer.write("Cannot read reference.");
                        }
                    }
                    writer.write("\n");
                }
            }
            // Flushes before reporting success so all lines reach the writer.
            writer.flush();
            return 0;
        }
        catch (Exception e)
        {
            // A listing or writer failure ends the dump with -1; lines already written stay
            // written, and the stack trace goes to standard error only in verbose mode.
            if(verbose)
                e.printStackTrace();
            return -1;
        }
    }

    //--------------------------------------------------------------------------
    //Methods: ICmdHandler
    //--------------------------------------------------------------------------
    /**
     * @see com.zalrizo.util.ICmdHandler#commandEntered(java.io.Writer, java.lang.String, java.lang.String[])
     */
    public int commandEntered(Writer outWriter, String alias, String[] arguments) throws IllegalArgumentException
    {
        // Returns -1 when the options were not accepted, after usage has been printed.
        if(parseOptions(arguments, outWriter)<0)
        {
            return -1;
        }
                
        // Returns -1 when listing or writing the references fails.
        if(writeResourceReferences(outWriter)<0)
            // An error occurred writing references
            return -1;

        return 0;
    }
    
}
