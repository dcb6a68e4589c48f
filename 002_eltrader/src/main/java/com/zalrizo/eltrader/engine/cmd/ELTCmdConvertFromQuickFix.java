/*
 * Implements the "convertFromQuickFix" command, which converts a QuickFix metadata file into this
 * system's FIX protocol data and writes the result beside the configured FIX metadata resource.
 * Conversion goes through the ELTQuickFixMetadataConverter singleton, whose issue summary is
 * printed and decides whether anything is saved. On success it writes separate resources for
 * fields, the fields DTD, messages and comments. When the global metadata has no
 * "metadatasDirectory" attribute, the version entry is also registered in that metadata file,
 * which is then saved.
 */
package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.superset.ELTFixProtocolData;
import com.zalrizo.eltrader.message.superset.ELTQuickFixMetadataConverter;
import com.zalrizo.eltrader.util.xml.fields.ELTXMLFieldsMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDefaultErrorHandler;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;

public class ELTCmdConvertFromQuickFix extends ELTCmdSelfRegistrar
{
    public static final String COMMAND = "convertFromQuickFix";

    public static final String[] COMMAND_ALIASES =
    { "quickFix" };

    public static final String USAGE = 
        "Usage: " + COMMAND + " <source_quick_fix_file> [<version_name>]";

    public static final String DESCRIPTION =
            "Converts FIX metadata from QuickFix format and saves into FIXMetadata system folder.\n" +
            USAGE;

    @Override
    public String getCommand()
    {
        return COMMAND;
    }
    
    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    public String[] getCommandAliases()
    {
       return COMMAND_ALIASES;
    }
    
    @Override
    public int commandEntered(Writer writer, String cmdName, String[] args)
            throws IllegalArgumentException 
    {
        if (args.length != 1 && args.length != 2)
        {
            UtilityFunctions.writeln (writer, USAGE);
            return -1;
        }
        try
        {
            ELTQuickFixMetadataConverter converter = ELTQuickFixMetadataConverter.getInstance();
            ELTFixProtocolData protocolData = converter.convert (args[0], args.length == 2 ? args[1] : null);
            Map issuesMap = converter.getConversionIssuesSummary ();
            String issuesSummary = issuesMap.toString ();
            if (!issuesSummary.isEmpty ())
            {
               UtilityFunctions.writeln (writer, "\nISSUES SUMMARY:\n" + issuesSummary);
            }
            // Warnings and other non-error issue types are reported but do not block saving; only
            // an ERROR key in the summary does.
            boolean saveMetadata = 
              !issuesMap.containsKey (XMLDefaultErrorHandler.EventType.ERROR);
            if (saveMetadata)
            {
               String metadataPrefix = UtilityFunctions.getFilePath (ELTSystem.getFixMetaDataResourceName ());
               String directoryPrefix = "directory://";
               if (!metadataPrefix.startsWith (directoryPrefix))
               {
                  metadataPrefix = directoryPrefix + metadataPrefix;
               }
               XMLData versionData = protocolData.getVersionData ();
               // The output name is the prefix, then the converted data's "version" attribute,
               // then a suffix. For example, prefix P and version V give P + V + "-Fields.xml";
               // the messages and comments files follow the same pattern.
               String fieldsPath = metadataPrefix + versionData.getAttributeStringValue ("version") + "-Fields.xml";
               // The DTD resource name is derived from the fields path, so the fields XML and its
               // DTD are written as a matching pair.
               ELTXMLFieldsMetaData fieldsMetaData = new ELTXMLFieldsMetaData (
                  (FieldsMetaData)protocolData.getFieldsData (), 
                  ELTXMLFieldsMetaData.getFieldsDtdResourceName (fieldsPath));
               String resourcePath = fieldsPath;
               printWritingNotice (writer, resourcePath);
               ResourceLoader.save (
                 resourcePath, 
                 UtilityFunctions.stringToBytes (fieldsMetaData.stringValue (true, true)));
               // The fields file uses stringValue(true, true), while the no-argument stringValue()
               // output of the same object is what goes to the DTD path.
               resourcePath = ELTXMLFieldsMetaData.getFieldsDtdResourceName (fieldsPath);
               printWritingNotice (writer, resourcePath);
               ResourceLoader.save (
                 resourcePath, 
                 UtilityFunctions.stringToBytes (fieldsMetaData.stringValue ()));
               String messagesPath = metadataPrefix + versionData.getAttributeStringValue ("version") + "-Messages.xml";
               resourcePath = messagesPath;
               printWritingNotice (writer, resourcePath);
               ResourceLoader.save (
                 resourcePath, 
                 UtilityFunctions.stringToBytes (protocolData.getMessagesData ().stringValue (true, true)));
               String commentsPath = metadataPrefix + versionData.getAttributeStringValue ("version") + "-Comments.xml";
               resourcePath = commentsPath;
               printWritingNotice (writer, resourcePath);
               XMLData commentsData = protocolData.getComments ();
               ResourceLoader.save (
                 resourcePath, 
                 UtilityFunctions.stringToBytes (commentsData.stringValue (true, true)));
               XMLData metadata = ELTSystem.getFixMetaData ();
               // When a metadatas directory is configured, the version entry is not merged into
               // the global metadata file; only the resource files are written.
               if (!metadata.isAttributeDefined ("metadatasDirectory"))
               {
                  versionData.setAttributeValue ("fieldsResource", fieldsPath);
                  versionData.setAttributeValue ("messagesResource", messagesPath);
                  versionData.setAttributeValue ("commentsResource", commentsPath);
                  String metadataPath = metadata.getLoadedResourcePath ();
                  if (!metadataPath.startsWith (directoryPrefix))
                  {
                     metadataPath = directoryPrefix + metadataPath;
                  }
                  // Removing any existing ProtocolVersion child with the same version before
                  // adding keeps a single entry per version when that version is converted again.
                  metadata.removeChildNode ("ProtocolVersion", 
                    Collections.singletonMap ("version", versionData.getAttributeStringValue ("version")));
                  metadata.addData (versionData);
                  UtilityFunctions.writeln (writer, "Updating " + metadataPath + "...");
                  ResourceLoader.save (
                    metadataPath, 
                    UtilityFunctions.stringToBytes (metadata.stringValue (true, true)));
               }
            }
            UtilityFunctions.writeln (writer, "\nConversion " + 
              (saveMetadata ? "SUCCESSFUL" : "FAILED"));
            return saveMetadata ? 0 : -1;
        }
        catch (Exception ex)
        {
           ex.printStackTrace (new PrintWriter (writer, true));
           
           return -1;
        }
    }

    private static void printWritingNotice(Writer writer, String resourcePath)
   {
      UtilityFunctions.writeln (writer, "Writing " + resourcePath + "...");
   }
}
