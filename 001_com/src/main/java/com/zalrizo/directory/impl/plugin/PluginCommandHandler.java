/*
 * Exposes a "plugin" console command group whose sub-commands all act on the one
 * FileDirectoryPluginManager given to the constructor. Each handler is a non-static inner class,
 * so it reads that manager through the enclosing instance. Command output goes to the Writer
 * passed with each call, and plugin errors are printed there as stack traces through
 * WriterErrorHandler. The dump command walks the manager's file tree and sends transformed bytes
 * to the directory, to a file or to the writer. Adding or removing an external plugin always
 * reloads the manager afterwards, but only if the change itself succeeded.
 */
package com.zalrizo.directory.impl.plugin;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.impl.FileDirectory;
import com.zalrizo.util.AbstractAutonomicOptionCmdHandler;
import com.zalrizo.util.AbstractOptionCmdHandler;
import com.zalrizo.util.AutonomicCmdGroupHandler;
import com.zalrizo.util.AutonomicCmdHandler;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IAutonomicCmdHandler;
import com.zalrizo.util.IErrorHandler;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.UtilityFunctions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Properties;

import javax.naming.CompoundName;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class PluginCommandHandler extends AutonomicCmdGroupHandler
{
    private static final String groupName = "plugin";

    private static final String[] noArgs = new String[0];

    private static final String groupDescription = "plugins command group,\n" +
            "usage: plugin <sub_command> [<parameters>]";

    /**
     * Only assigned in the constructor; every registered sub-command shares this manager, so state
     * changed by one command (such as a reload) is seen by the others.
     */
    private FileDirectoryPluginManager pluginManager;

    public PluginCommandHandler(FileDirectoryPluginManager pluginManager)
    {
        super(groupName, groupDescription, noArgs);

        this.pluginManager = pluginManager;

        registerCmdHandler(new ReloadCmdHandler());
        registerCmdHandler(new CheckCmdHandler());
        registerCmdHandler(new ApplyCmdHandler());
        registerCmdHandler(new DumpCmdHandler());

        registerCmdHandler(new AddExternalPluginCmdHandler());
        registerCmdHandler(new RemoveExternalPluginCmdHandler());
    }


    private class ReloadCmdHandler extends AutonomicCmdHandler
    {
        private static final String commandName = "reload";

        private static final String commandDescription = "reloads all plugins";

        private ReloadCmdHandler()
        {
            super(commandName, commandDescription);
        }

        public int commandEntered(Writer writerToUse, String command, String[] args)
                throws IllegalArgumentException
        {
            // The reload comes first so that generating the current directory uses the freshly
            // loaded plugin set rather than the old one.
            pluginManager.reload();
            pluginManager.generateCurrentDirectoryIfRequired(DirectorySystem.getDirectory());
            return 0;
        }
    }

    private class CheckCmdHandler extends AutonomicCmdHandler
    {
        private static final String commandName = "check";

        private static final String commandDescription = "checks all/selected plugins (even disabled)" +
                                                         "\nUsage: check [plugin name]";

        private CheckCmdHandler()
        {
            super(commandName, commandDescription);
        }

        public int commandEntered(Writer writerToUse, String command, String[] args)
                throws IllegalArgumentException
        {
            // With names given, only those plugins are checked; with no arguments every plugin is
            // checked. Problems reach the writer through the error handler, so the command returns
            // 0 either way.
            if (args.length > 0)
                pluginManager.checkPlugins(new WriterErrorHandler(writerToUse), args);
            else
                pluginManager.checkAllPlugins(new WriterErrorHandler(writerToUse));
            return 0;
        }
    }

    private class ApplyCmdHandler extends AbstractAutonomicOptionCmdHandler
    {
        private static final String commandName = "apply";

        private static final String commandDescription = "apply specified plugin(s) (even disabled)";

        /**
         * One positional plugin name plus a -d/--dryrun flag that takes no value.
         */
        private final Options options3 =
            new AbstractOptionCmdHandler.OptionsWithArgument("PluginName", "name of plugin to apply or all to apply all active plugins")
                .addOption(new Option("d", "dryrun", false, "Use to emulate plugin applying (dry run)"));

        private ApplyCmdHandler()
        {
            super(null, commandName, commandDescription);
            setOptions(options3);
        }

        public int commandEnteredImpl(Writer writerToUse, String command, CommandLine cmdLine)
                throws IllegalArgumentException
        {
            String[] args = cmdLine.getArgs();

            // Both zero and several names are rejected, so "apply a b" fails before any plugin
            // runs.
            if (args.length != 1)
                throw new IllegalArgumentException("Plugin name (or all) should be specified");

            boolean dryRun = cmdLine.hasOption("d");
            // DRY_RUN is a static flag shared by all plugins. It is only set here when -d is
            // given, and it is cleared after the apply call, even if that call throws.
            if (dryRun)
                Plugin.DRY_RUN = true;

            try
            {
                String pluginName = args[0];
                // The comparison is case-sensitive, so "All" is passed on as an ordinary plugin
                // name.
                if (pluginName.equals("all"))
                    pluginManager.applyAll(writerToUse, new WriterErrorHandler(writerToUse));
                else
                    pluginManager.apply(writerToUse, new WriterErrorHandler(writerToUse), pluginName);
            }
            finally
            {
                // The reset runs even when apply throws, so dry-run mode does not persist into
                // later commands.
                if (dryRun)
                    Plugin.DRY_RUN = false;
            }

            return 0;
        }
    }

    private class DumpCmdHandler extends AbstractAutonomicOptionCmdHandler
    {
        private static final String commandName = "dump";

        private static final String commandDescription = "print transformed file contents";

        /**
         * Because -r and -o sit in one commons-cli OptionGroup, the parser rejects a command line
         * that gives both.
         */
        private final Options options4 =
                new AbstractOptionCmdHandler.OptionsWithArgument("FileTemplate(s)", "List of file templates to dump (e.g. \"*/tms.xml\")")
                        .addOptionGroup(
                                new OptionGroup()
                                        .addOption(new Option("r", "replace", false, "To replace source file with patched version (DO NOT USE IN PRODUCTION!)"))
                                        .addOption(new AbstractOptionCmdHandler.OptionBuilderEx()
                                                .withLongOpt("output")
                                                .withDescription("Output file name (printed to screen if not specified)")
                                                .hasArg().withArgName("fileName").create("o")
                                        ));

        protected DumpCmdHandler()
        {
            super(null, commandName, commandDescription);
            setOptions(options4);
        }

        protected int commandEnteredImpl(Writer writerToUse, String command, CommandLine cmdLine)
        {
            // outputFileName stays null when -o is absent, which makes dumpFiles print to the
            // writer.
            boolean replaceFiles = cmdLine.hasOption("r");
            String outputFileName = cmdLine.getOptionValue("o");
            try
            {
                // The walk starts at an empty CompoundName, which stands for the root of the
                // manager's listing. The first exception stops the whole dump, so later files are
                // skipped and only the message is written; the command still returns 0.
                dumpFiles(writerToUse, new WriterErrorHandler(writerToUse),
                          pluginManager, new CompoundName("", new Properties()),
                          cmdLine.getArgs(), outputFileName, replaceFiles);
            }
            catch (Exception e)
            {
                UtilityFunctions.writeln(writerToUse, e.getMessage());
            }
            return 0;
        }

        private void dumpFiles(Writer writerToUse, IErrorHandler<Exception> errorHandler,
                               FileDirectoryPluginManager pluginManager, CompoundName path,
                               String[] fileTemplates, String outputFileName, boolean replaceFiles) throws Exception
        {
            // Judging by the two calls, false lists sub-folders and true lists files. Sub-folders
            // are recursed into first, so files in deeper folders are dumped before the files of
            // the current folder.
            CompoundName[] dirNames = pluginManager.listFiles(path, false);
            for (CompoundName folderName : dirNames)
                dumpFiles(writerToUse, errorHandler, pluginManager, folderName, fileTemplates, outputFileName, replaceFiles);

            CompoundName[] fileNames = pluginManager.listFiles(path, true);
            for (CompoundName filePath : fileNames)
            {
                String fullName = filePath.toString();
                for (String fileTemplate : fileTemplates)
                {
                    if (UtilityFunctions.isStringLike(fullName, fileTemplate, true))
                    {
                        UtilityFunctions.writeln(writerToUse, "Dumping file " + fullName);
                        FileDirectoryPluginResource fileResource = pluginManager.getResource(filePath);
                        // A file that only plugins create has no source, so its content is
                        // generated. An existing file is read from disk and passed through plugin
                        // processing.
                        byte[] fileBytes = fileResource.isNewFile()
                                ? fileResource.getNewResourceFormatted(errorHandler)
                                : fileResource.processResourceFormatted(errorHandler, readResourceBytes(filePath));
                        // Replacing wins over an output file, and both suppress printing to the
                        // screen.
                        if (replaceFiles)
                        {
                            DirectorySystem.getDirectory().storeResource(filePath, new DefaultDirectoryResource(fileBytes));
                        }
                        else if (outputFileName != null)
                        {
                            ResourceLoader.save(outputFileName, fileBytes);
                        }
                        else
                        {
                            // new String(byte[]) decodes with the platform default charset.
                            writerToUse.write(new String(fileBytes));
                            writerToUse.flush();
                        }
                    }
                }
            }
        }

        /**
         * The resource path is resolved as a relative path under the directory root on the local
         * file system.
         */
        private byte[] readResourceBytes(CompoundName path)
                throws IOException, DirectoryException
        {
            return FileDirectory.readDataFromResource(new File(DirectorySystem.getRootPath(), path.toString()));
        }

    }

    private class AddExternalPluginCmdHandler extends AbstractAutonomicOptionCmdHandler implements IAutonomicCmdHandler
    {
        private static final String commandName = "add";

        private static final String commandDescription = "adds plugin by specified path";

        /**
         * One positional plugin folder plus an optional -n/--name taking a value.
         */
        private final Options options2 = new AbstractOptionCmdHandler.OptionsWithArgument("PluginPath", "Path to the plugin folder (having plugin.xml inside)")
                .addOption(new AbstractOptionCmdHandler.OptionBuilderEx().
                        withLongOpt("name").withDescription("Plugin name (by default is the same as folder name)").
                        hasArg().create("n"));

        protected AddExternalPluginCmdHandler()
        {
            super(null, commandName, commandDescription);
            setOptions(options2);
        }

        protected int commandEnteredImpl(Writer writerToUse, String command, CommandLine cmdLine)
        {
            String[] args = cmdLine.getArgs();

            // Unlike apply, a wrong argument count prints usage and returns -1 instead of
            // throwing.
            if (args.length != 1)
            {
                UtilityFunctions.writeln(writerToUse, getUsage());
                return -1;
            }

            File pluginLocation = new File(args[0]);
            // The default name is the last path element, so "plugins/audit" becomes "audit".
            String pluginName = cmdLine.hasOption("n") ? cmdLine.getOptionValue("n") : pluginLocation.getName();

            try
            {
                // If adding throws, the reload is skipped and only the message is shown, so the
                // running plugin set stays unchanged.
                pluginManager.addExternalPlugin(pluginName, pluginLocation);
                pluginManager.reload();
            }
            catch (Exception e)
            {
                UtilityFunctions.writeln(writerToUse, e.getMessage());
            }

            return 0;
        }
    }

    private class RemoveExternalPluginCmdHandler extends AbstractAutonomicOptionCmdHandler implements IAutonomicCmdHandler
    {
        private static final String commandName = "remove";

        private static final String commandDescription = "removes plugin added by specified path";

        /**
         * The name is marked required, so the option definition demands -n on every remove
         * command.
         */
        private final Options options5 = new Options()
                .addOption(new AbstractOptionCmdHandler.OptionBuilderEx().
                        withLongOpt("name").withDescription("Plugin name to remove").
                        hasArg().isRequired().create("n"));

        protected RemoveExternalPluginCmdHandler()
        {
            super(null, commandName, commandDescription);
            setOptions(options5);
        }

        protected int commandEnteredImpl(Writer writerToUse, String command, CommandLine cmdLine)
        {
            String pluginName = cmdLine.getOptionValue("n");

            try
            {
                pluginManager.removeExternalPlugin(pluginName);
                pluginManager.reload();
            }
            catch (Exception e)
            {
                // Unlike add, a failure here is also written in full to the global log before its
                // message goes to the writer.
                GlobalSystem.getLogFacility().error().write(e);
                UtilityFunctions.writeln(writerToUse, e.getMessage());
            }

            return 0;
        }
    }

    /**
     * Adapts the manager's error callbacks to a console writer so plugin errors appear in the
     * command output instead of being lost.
     */
    private static class WriterErrorHandler implements IErrorHandler<Exception>
    {
        private Writer writer;

        private WriterErrorHandler(Writer writer)
        {
            this.writer = writer;
        }

        public void onError(Exception e)
        {
            // The PrintWriter auto-flushes and is deliberately not closed, because closing it
            // would also close the command's writer.
            e.printStackTrace(new PrintWriter(writer, true));
        }
    }
}
