/*
 * Command-line tool that maintains an XML instrument list: it loads the file named by the
 * bootstrap config's cashFile attribute, or starts an empty InstrumentList, rebuilds Option
 * entries from records fetched through the global record facility, and saves the list back to the
 * same path. addOption walks an underlying's exchange list, follows each exchange's linked chain
 * records and appends one InstrumentInfo per option record found; addAllOptions reruns it for each
 * stored underlying. The static instrumentList is shared by all methods and must be set by main
 * before either method runs.
 */
package com.zalrizo.marketdata.reuters;

import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.marketdata.InstrumentInfo;
import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityProxy;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Element;

public class MDInstrumentInfoAdmin
{

  private MDInstrumentInfoAdmin()
  {
  }

  public static void main(String argv[])
  {
    try
    {
      CmdArgParser cmdArgParser = new CmdArgParser(argv);

      // Capacity 5 with load factor 1 holds the four option entries without a rehash.
      HashMap validOpts = new HashMap(5, 1);

      validOpts.put("bootstrapDataFile", new int[]{1, 1});
      validOpts.put(helpOptionKey, new int[]{0, 0});
      validOpts.put(addOptionKey, new int[]{1, 0});
      validOpts.put(updateAllKey, new int[]{0, 0});

      cmdArgParser.setValidOptionMetaData(validOpts);

      // An invalid command line or the h option prints usage and returns before GlobalSystem is
      // initialized.
      if(!cmdArgParser.isValid(  ) || cmdArgParser.isOptionSet(helpOptionKey))
      {
        System.out.println("Usage: " + CmdArgParser.generateValidSyntax(validOpts));
        return ;
      }

      GlobalSystem.initialize(new XMLData(cmdArgParser.getOptionValue("bootstrapDataFile")), adminName);

      String instrumentListFile = GlobalSystem.getBootstrapConfigData().getAttributeStringValue(cashFileKey);

      // When no resource exists at that path, an empty InstrumentList root is built, and the save
      // at the end writes it to that path.
      if(SimpleDirectoryAccess.containsResource(instrumentListFile))
      {
        instrumentList = new XMLData(instrumentListFile);
      }
      else
      {
        instrumentList = new XMLData();
        instrumentList.setDocumentRoot(instrumentList.createNewElement("InstrumentList"));
      }

      // updateAll runs first, so when both options are set the named underlying is rebuilt once
      // more after the full refresh.
      if(cmdArgParser.isOptionSet(updateAllKey))
      {
        addAllOptions(  );
      }

      if(cmdArgParser.isOptionSet(addOptionKey))
      {
        addOption(cmdArgParser.getOptionValue(addOptionKey));
      }

      // Reached only when nothing above threw, so a failed fetch leaves the saved file as it was.
      instrumentList.saveToDirectory(instrumentListFile);
    }
    catch(Exception e)
    {
      GlobalSystem.getLogFacility().error().write(e);
    }

    // Runs after both success and a logged failure, and the process then exits with status 0
    // either way.
    GlobalSystem.uninitialize(  );

    System.exit(0);
  }

  /**
   * Replaces the option entry for the given underlying with one built from
   * the option chain records of each of its exchanges.
   */
  public static void addOption(String underlying)
  {
    try
    {
      // The scan only detects whether an entry exists; removal goes through removeChildNode
      // matched on the underlying attribute, and the rebuilt element is appended at the end of the
      // root.
      XMLData[] optionList = instrumentList.getChildrenByTagName("Option");
      
      for(int i = 0; i < optionList.length; i++)
      {
        if(optionList[i].getAttributeStringValue("underlying").equals(underlying))
        {
          HashMap attrValueMap = new HashMap(  );
          
          attrValueMap.put("underlying", underlying);
          instrumentList.removeChildNode("Option", attrValueMap);
          
          break;
        }
      }

      Element currentOption = instrumentList.createNewElement("Option");
      
      XMLData.setAttributeValueImpl(currentOption, "underlying", underlying);

      instrumentList.getDocumentRoot().appendChild(currentOption);

      IRDRecordFacilityProxy recordProxy = GlobalSystem.getRecordFacilityProxy(  );
      // The records are fetched from the facility, waiting for their first update: a record this
      // process has not asked for before is still empty in the proxy's cache.
      long waitForData = MDReutersDefs.DFLT_WAIT_FOR_DATA_TIMEOUT * 1000L;
      // With no record for the underlying, the Option element is still added, but without any
      // instruments.
      IRDRecord rdr = recordProxy.getRemoteRecords(new String[]{underlying}, waitForData)[0];

      if(rdr != null)
      {
        // one exchange code character per position
        String exchangeList = rdr.getStringFieldValue(1135);
        int suffixStartPosition = 0;
        int suffixLength = 1;

        // suffixLength stays 1, so each character is visited once; for underlying XYZ with
        // exchange list "A P", suffix A gives code 1 and first key 0#XYZ*.A, the space is skipped,
        // then P gives code 8 and key 0#XYZ*.P.
        while(suffixLength + suffixStartPosition <= exchangeList.length(  ))
        {
          String suffix = exchangeList.substring(suffixStartPosition, suffixStartPosition + suffixLength);

          if(suffix.charAt(0) != ' ')
          {
            // Returns null for any suffix not in exchangeCodeMap, and that null becomes the
            // exchange attribute value.
            String currentExchangeCode = mapExchangeCode(suffix);
            String chainRecordKey = "0#" + underlying + "*." + suffix;

            // Each pass fetches one chain record; the walk ends when that record is missing or its
            // next-link field is unset or empty.
            while(chainRecordKey != null)
            {
              IRDRecord chain = recordProxy.getRemoteRecords(new String[]{chainRecordKey}, waitForData)[0];

              if(chain == null)
                break;

              // link fields of the chain record, up to field 1132
              int start = (chainRecordKey.charAt(0) == '0' ? 1120 : 1119);
              
              // The key built above begins with '0' and reads fields 1120 to 1132 (13 fields); a
              // linked key not beginning with '0' reads 1119 to 1132 (14); the scan stops early at
              // the first unset or empty field.
              for(int i = start; i <= 1132 && chain.isFieldValueSet(i); ++i)
              {
                String instExtendedCode = chain.getStringFieldValue(i);

                if(instExtendedCode.length(  ) == 0)
                  break;

                IRDRecord optionRec = recordProxy.getRemoteRecords(new String[]{instExtendedCode}, waitForData)[0];
                
                // Options with no record are left out without any message.
                if(optionRec != null)
                {
                  Element currentInstrument = instrumentList.createNewElement("InstrumentInfo");
                  
                  XMLData.setAttributeValueImpl(currentInstrument, "marketInstrId", instExtendedCode);
                  XMLData.setAttributeValueImpl(currentInstrument, "putOrCall", Integer.toString(optionRec.getIntFieldValue(1136)));
                  XMLData.setAttributeValueImpl(currentInstrument, "strike", Double.toString(optionRec.getDoubleFieldValue(1137)));
                  // java.util.Date takes the long field as milliseconds since the epoch before
                  // DATE_FORMAT renders it.
                  XMLData.setAttributeValueImpl(currentInstrument, "expirationDate", InstrumentInfo.DATE_FORMAT.format(new Date(optionRec.getLongFieldValue(1138))));
                  XMLData.setAttributeValueImpl(currentInstrument, "exchange", currentExchangeCode);

                  currentOption.appendChild(currentInstrument);
                }
              }

              // follow the link to the next chain record, if any
              if(chain.isFieldValueSet(1139))
              {
                chainRecordKey = chain.getStringFieldValue(1139);
                
                if(chainRecordKey.length(  ) == 0)
                  chainRecordKey = null;
              }
              else
              {
                chainRecordKey = null;
              }
            }
          }

          ++suffixStartPosition;
        }
      }
    }
    catch(RDException e)
    {
      // Wrapping lets the failure reach main's catch, which logs it and skips the save.
      throw new RuntimeException(e);
    }
  }

  /**
   * The option array is read before any rebuild, so replacing elements during the loop does not
   * change which underlyings are visited.
   */
  private static void addAllOptions(  )
  {
    XMLData[] optionList = instrumentList.getChildrenByTagName("Option");

    for(int i = 0; i < optionList.length; i++)
    {
      addOption(optionList[i].getAttributeStringValue("underlying"));
    }
  }

  private static String mapExchangeCode(String exchangeCode)
  {
    return (String)exchangeCodeMap.get(exchangeCode);
  }

  //=======================================================================//
  //===========================Static Area=================================//
  //=======================================================================//
  private static HashMap exchangeCodeMap;

  /**
   * Maps an exchange suffix character to the code stored on each instrument; W, X and Y map to
   * themselves.
   */
  static
  {
    exchangeCodeMap = new HashMap(  );
    exchangeCodeMap.put("W", "W");
    exchangeCodeMap.put("X", "X");
    exchangeCodeMap.put("P", "8");
    exchangeCodeMap.put("A", "1");
    exchangeCodeMap.put("Y", "Y");
  }

  private static final String adminName = "MDInstrumentInfoAdmin";
  private static final String helpOptionKey = "h";
  private static final String addOptionKey = "addOption";
  private static final String updateAllKey = "updateAll";
  private static final String cashFileKey = "cashFile";

  /**
   * Null until main loads or creates it.
   */
  private static XMLData instrumentList;
}
