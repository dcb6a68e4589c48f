package com.zalrizo.report.record;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTEventExternalizationHelper;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;

/**
 *
 * An implementation of {@code IRPTEventContext} that wraps an 
 *  {@code IRPTRecordContext} (to hold each record's single schema).
 * 
 */
public class RPTRecordEventContext implements IRPTEventContext {
	
	private static final long serialVersionUID = 1L;
	private IRPTRecordContext recordContext;
	
	/**
	 * Ctor
	 * 
	 * @param recordContext the record schema
	 */
	public RPTRecordEventContext(IRPTRecordContext recordContext) {
		this.recordContext = recordContext;
	}
	
	/**
	 * @return the wrapped record schema
	 */
	public IRPTRecordContext getRecordContext() {
		return recordContext;
	}
	
	/**
	 * @param clientInterest the event context whose record schema is intersected with the wrapped one
	 * @return the intersected record schema with the input arg.
	 */
	private RPTRecordEventContext intersect(RPTRecordEventContext clientInterest) {
		// The limited schema keeps only fields present in both this schema and the client's
		// schema.
		IRPTRecordContext intersectedSchema = RPTUtilityFunctions.createIntersectionRecordContext(this.recordContext, clientInterest.getRecordContext());
		return new RPTRecordEventContext(intersectedSchema);
	}

	/**
	 * @see com.zalrizo.report.RPTEventExternalizationHelper
	 * @see com.zalrizo.report.record.RPTRecordEventExternalizationHelper
	 */
	public RPTEventExternalizationHelper createEventExternalizationHelper( IRPTEventContext clientInterest) {
		RPTRecordEventExternalizationHelper eextHelper = null;
		// Returns null for client interests that are not record event contexts, which leaves
		// writeExternal with no helper and full records.
		if(clientInterest instanceof RPTRecordEventContext) {
			eextHelper = new RPTRecordEventExternalizationHelper(this,
					this.intersect((RPTRecordEventContext) clientInterest));
		}
		return eextHelper;
	}
	
	public int hashCode() {
		// Throws NullPointerException if the wrapped record context is null, while equals compares
		// through propertiesEqual.
		return recordContext.hashCode();
	}

	public boolean equals( Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof RPTRecordEventContext)) {
			return false;
		}
		RPTRecordEventContext eq = (RPTRecordEventContext) obj;
		return UtilityFunctions.propertiesEqual(recordContext, eq.recordContext);
	}

	@Override
	public String toString() {
		return super.toString() + ":" + "\n" + this.recordContext.toString();
	}

}
