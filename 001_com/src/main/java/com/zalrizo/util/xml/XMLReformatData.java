/*
 * Command-line tool that rewrites an XML file in a chosen layout. createArgParser checks the
 * options and returns null after printing usage when they are invalid or -h is given. main reads
 * the whole input file and parses it into an XMLDtdData after initializing the directory system
 * from the directoryRoot system property. It then writes stringValue(format, indent) to the output
 * file. Reading and writing fail separately, each with its own message, while a malformed indent
 * reaches the outer catch and prints usage.
 */
package com.zalrizo.util.xml;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.xml.dtd.XMLDtdData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.HashMap;

public class XMLReformatData
{    
    private static String inputOption = "input";
    private static String outputOption = "output";
    private static String indentOption = "indent";
    private static String formatOption = "format";
    
    private static String oneFormat = "one";
    private static String multiFormat = "multi";
    private static String smartFormat = "smart";
    
    private static String usageMessage = 
        "Usage: -"+inputOption+" <inputFile> [-"+outputOption+" <outputFile>] [-"+
            indentOption+" <number of spaces>] [-"+formatOption+" "+oneFormat+"|"+multiFormat+"|"+smartFormat+"]";
   
    protected static CmdArgParser createArgParser( String[] args )
    {
        CmdArgParser argParser = new CmdArgParser( args );

        // Each option name maps to a two-entry int array handed to CmdArgParser; input alone has 1
        // in its second entry, and h has 0 in both.
        HashMap optionMap = new HashMap(5,1.0f);
        optionMap.put( inputOption,new int[]{1,1} );
        optionMap.put( outputOption,new int[]{1,0} );
        optionMap.put( indentOption,new int[]{1,0} );    
        optionMap.put( formatOption,new int[]{1,0} );
        optionMap.put( "h",new int[]{0,0} );
        
        argParser.setValidOptionMetaData( optionMap );
            
        if( !argParser.isValid() || argParser.isOptionSet( "h" ) )
        {
            System.out.println( usageMessage );
            return null;
        }
        else
        {
            return argParser;
        }
    }

    public static void main( String[] args )
    {
        try
        {                
            String directoryRootValue = System.getProperty("directoryRoot");
            
            CmdArgParser argParser = createArgParser( args );            
            // Null means usage was already printed, so there is nothing left to do.
            if( argParser == null ) return;
              
            String inputFileValue = argParser.getOptionValue( inputOption );
            String outputFileValue;
            // Without -output the result overwrites the input file.
            if( argParser.isOptionSet( outputOption ) )
                outputFileValue = argParser.getOptionValue( outputOption );
            else        
                outputFileValue = inputFileValue;
            // -1 stands for no indent given and is passed to stringValue unchanged.
            int indent = -1;
            if( argParser.isOptionSet( indentOption ) )
            {
                String indentStr = argParser.getOptionValue( indentOption );
                // A non-numeric value throws NumberFormatException, a subclass of
                // IllegalArgumentException, so "-indent two" ends in the outer catch and prints
                // usage.
                indent = Integer.parseInt( indentStr );
            }
            
            // 0 keeps the format, 1 = one line, 2 = multi line, 3 = smart
            int format = XMLData.FORMAT_KEEP;
            if( argParser.isOptionSet( formatOption ) )
            {
                String formatStr = argParser.getOptionValue( formatOption );
                // Any value other than one, multi or smart silently leaves FORMAT_KEEP in place.
                if( formatStr.equals( oneFormat ) )
                    format = XMLData.FORMAT_ONE_LINE;
                else if( formatStr.equals( multiFormat ) )
                    format =  XMLData.FORMAT_MULTI_LINE;
                else if( formatStr.equals( smartFormat ) )
                    format = XMLData.FORMAT_SMART;                    
            }
            XMLDtdData xmlData;
            try
            {
                // Initialization sits inside this try, so a failure from a bad or missing
                // directoryRoot property is reported as an error reading the input file.
                DirectorySystem.initializeDefault(directoryRootValue);
                FileInputStream input = new FileInputStream(inputFileValue);
                // The buffer is sized from available() and filled by one read. The bytes are
                // decoded with the platform default charset, and getBytes below encodes with that
                // same charset.
                byte buffer[] = new byte[input.available()];
                input.read(buffer);
                xmlData =  new XMLDtdData(new StringReader(new String(buffer)));                
            }
            catch( Throwable ex )
            {
                System.out.println("Error reading XML data from file \""+inputFileValue+"\": "+ex );
                return;
            }
            
            try
            {
                FileOutputStream output = new FileOutputStream(outputFileValue);
                output.write( xmlData.stringValue(format, indent).getBytes() );
                output.close();
                System.out.println("XML data successfully refomatted.");
            }
            catch( Throwable ex )
            {
                System.out.println("Error saving XML data to file \""+outputFileValue+"\": "+ex );
            }
        }
        catch( IllegalArgumentException ex )
        {
            System.out.println( usageMessage );
        }
    }



}
