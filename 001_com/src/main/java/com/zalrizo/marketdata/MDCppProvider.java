/*
 * Extends the C++ gateway provider so that each record update has stale previous-day data cleared
 * and, if configured, quotes normalized before the base class finishes it. The same configuration
 * file builds the clearer and the monitor here, then goes to the superclass.
 */
package com.zalrizo.marketdata;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.cppgate.RDCppProvider;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

/**
 * This class is subclass of RDCppProvider.
 * It adds updates normalization and previous day clearance on the top of C++ provider driver.
 */
public class MDCppProvider extends RDCppProvider
{
    /**
     * Starts as a default clearer so finalizeRecordUpdate has one to call even if
     * setPropertiesResource never runs.
     */
    protected MDPreviousDayInfoClearer previousDayInfoClearer_ = new MDPreviousDayInfoClearer();

    public MDCppProvider(String id, String gatewayIp, String user, String password)
    {
        super(id,gatewayIp,user,password);
    }

    public void setPropertiesResource(String file) throws BadConfigFileException
    {

        try
        {
            // Read in all configuration files
            XMLData xml = XMLData.valueOfUrlWithException( file );
            previousDayInfoClearer_ = new MDPreviousDayInfoClearer(xml);
            GlobalSystem.getLogFacility().debug().write("ClearPreviousDayInfo is " + previousDayInfoClearer_);
            monitor_ = createProviderMonitor(this,xml);

        }
        catch (ResourceLoaderException e) { throw new BadConfigFileException(e); }
        catch (XMLBadDataException e) { throw new BadConfigFileException(e); }
        catch (Throwable e) { throw new BadConfigFileException(e); }
        // Reached only if the file loaded; any failure above, of any Throwable type, leaves as
        // BadConfigFileException and skips the superclass setup.
        super.setPropertiesResource(file);
    }
    /**
     * Initialize optional components, including the quote normalizer
     */
    public void initialzeOptionalComponents(XMLData xml)
    {
    	super.initialzeOptionalComponents(xml);
        // May be null, which turns normalization off in finalizeRecordUpdate.
        quoteNormalizer = MDProvider.createQuoteNormalizer(xml);
    }

    public void finalizeRecordUpdate(IRDRecord record)
    {
        // Clears first, using the current wall-clock time, so the normalizer and the superclass
        // see the cleared record.
        previousDayInfoClearer_.clearPreviousDayInfo(System.currentTimeMillis(), record);
        if (quoteNormalizer != null) quoteNormalizer.normalize(record);
        super.finalizeRecordUpdate(record);
    }
    private MDQuoteNormalizer quoteNormalizer;
}
