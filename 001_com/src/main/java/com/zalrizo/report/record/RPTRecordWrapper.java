/*
 * Presents another IRPTRecord through its own object, forwarding field reads, identifier, context,
 * hashing, equality and text to the held delegate.
 */
package com.zalrizo.report.record;

public class RPTRecordWrapper implements IRPTRecord {
    private IRPTRecord delegate;

    public RPTRecordWrapper(IRPTRecord delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public String getStringFieldValueAt(int i) {
        return delegate.getStringFieldValueAt(i);
    }

    @Override
    public double getNumericFieldValueAt(int i) {
        return delegate.getNumericFieldValueAt(i);
    }
    
    @Override
    public long getNanosSinceEpochAt(int i) {
    	return delegate.getNanosSinceEpochAt(i);
    }

    @Override
    public Object getIdentifier() {
        return delegate.getIdentifier();
    }

    public IRPTRecord getDelegate() {
        return delegate;
    }

	@Override
	public IRPTRecordContext getRecordContext() {
		return delegate.getRecordContext();
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Self-comparison is answered directly; any other object is judged by the delegate's
		// equals, matching the delegate's hashCode.
		if (obj == this) {
			return true;
		}
		return delegate.equals(obj);
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	@Override
	public Object clone() {
		try {
			// super.clone copies the delegate reference as is; it is then replaced with the
			// delegate's own clone. A CloneNotSupportedException is rethrown as an Error.
			RPTRecordWrapper clone = (RPTRecordWrapper)super.clone();
			clone.delegate = (IRPTRecord)delegate.clone();
			return clone;
		}
		catch (CloneNotSupportedException ex) {
			throw new Error(ex);
		}
	}

}
