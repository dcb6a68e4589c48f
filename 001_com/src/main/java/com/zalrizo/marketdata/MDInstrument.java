package com.zalrizo.marketdata;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.RDInternalRecord;
import com.zalrizo.util.GlobalSystem;

/**
 * Provides generic implementation of common methods. All implementors should extend
 * or use this abstract class.
 *
 * @see IMDInstrument
 */
public abstract class MDInstrument implements IMDInstrument
{
    
    /**
     * The real instrument identifier, used by provider to store updates.
     */
    protected String providerSymbol_;

    /**
     * The corresponding record for this instrument.
     */
    protected IRDRecord record_;

    /**
     * Constructs a new instance of this object with symbol and the target record.
     *
     * @param providerSymbol the updating symbol
     * @param record the updating target record
     */
    public MDInstrument(String providerSymbol, IRDRecord record)
    {
        providerSymbol_ = providerSymbol;
        record_ = record;
        // This runs in the constructor, so a subclass override of setProviderName would run before
        // the subclass fields are initialized.
        initRecord(record_);
        // The symbol was already assigned above, so this call only handles a null symbol and logs
        // nothing.
        setProviderName(providerSymbol);
    }

    public IRDRecord getRecord()
    {
        return record_;
    }

    /**
     * This method must be called during initalization or if it requires to change the
     * sytem name of this instrument. It mainly supplies the translation of system name
     * to the data provider symbol which may be cached locally for field access. If the
     * supplied name is same as before, the symbol for getProviderSymbol() will not be
     * changed.
     *
     * @param providerName which will be frozen to be  result for getProviderSymbol()
     */
    public void setProviderName(String providerName)
    {
        // A null name or an unchanged name leaves the symbol as it is and logs nothing.
        if (providerName != null && !providerName.equals(providerSymbol_))
        {
            GlobalSystem.getLogFacility().debug().write("Provider symbol name for " +
                record_.getName() + " is updated from " + providerSymbol_ + " to " +
                providerName);
            providerSymbol_ = providerName;
        }
    }

    public String getProviderSymbol()
    {
        return providerSymbol_;
    }

    /**
     * Adds pointer to instrument to the record if record is RDInternalRecord
     */
    protected final void initRecord(IRDRecord record)
    {
        // Only an RDInternalRecord gets a back-reference to this instrument. Other record types
        // are left untouched.
        if (record instanceof RDInternalRecord)
        {
            ((RDInternalRecord)record).getProviderData().instrument_ = this;
        }
    }

    public String toString()
    {
        return "[" + record_.getName() + " -> " + providerSymbol_ + "]";
    }
    
    /**
     * Abstract methods forcing subclasses to implement both starting and stopping
     * the listening to a specific symbol.
     */
    abstract public boolean startListening();
    
    abstract public boolean stopListening();
}
