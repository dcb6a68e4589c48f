package com.zalrizo.report.timeseries;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.util.metadata.MetaDataRegistry;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Spec for the time series element.
 * @see RPTTimeSeriesElement
 * */
public class RPTTimeSeriesElementSpec extends RPTAbstractElementSpec {
	static final long serialVersionUID = -8405338128752997684L;

	/**
	 * Integer.MAX_VALUE effectively means an unbounded buffer.
	 */
	public static final int DEFAULT_BUFFER_SIZE = Integer.MAX_VALUE;

	private int bufferSize;

	private Object timeSeriesMetaDataIdentifier;

	/**
	 * Creates a default element spec.
	 * */
	public RPTTimeSeriesElementSpec() {
		this(Integer.MAX_VALUE);
	}

	public RPTTimeSeriesElementSpec(int bufSize) {
		// Needs default time series metadata registered, or getIdentifier fails on null.
		this(bufSize, getDefaultMetaData().getIdentifier());
	}

	public RPTTimeSeriesElementSpec(int bufSize, Object timeSeriesMetaDataIdentifier) {
		bufferSize = bufSize;
		this.timeSeriesMetaDataIdentifier = timeSeriesMetaDataIdentifier;
	}

	public Object getTimeSeriesMetaDataIdentifier() {
		return timeSeriesMetaDataIdentifier;
	}

	@Override
	public Object clone() {
		// Copies both fields; the identifier is shared, not duplicated.
		return new RPTTimeSeriesElementSpec(bufferSize, timeSeriesMetaDataIdentifier);
	}

	@Override
	public void checkStructure() throws RPTElementStructureException {
	}

	/**
	 * Gets maximum number of records kept by the element. 
	 **/
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	protected void addOutgoingEventClasses(ArrayList classes, IRPTStateQuery stateQuery) {
		super.addOutgoingEventClasses(classes, stateQuery);
		classes.add(RPTTimeSeriesRecordEvent.class);
	}

	/**
	 * @return true if getBufferSize()'s and metadata identifiers of specs to be compared are equal. 
	 **/
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof RPTTimeSeriesElementSpec)) {
			return false;
		}

		// Both bufferSize and the metadata identifier are compared, matching hashCode.
		RPTTimeSeriesElementSpec other = (RPTTimeSeriesElementSpec)obj;
		return other.bufferSize == bufferSize
			&& Objects.equals(timeSeriesMetaDataIdentifier, other.timeSeriesMetaDataIdentifier);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals.
		return (17*bufferSize)
		+ Objects.hashCode(timeSeriesMetaDataIdentifier);
	}

	public static IRPTTimeSeriesMetaData getMetaData(Object localId) {
		return (IRPTTimeSeriesMetaData)MetaDataRegistry.getInstance().getMetaData(localId);
	}

	public static IRPTTimeSeriesMetaData getDefaultMetaData() {
		return MetaDataRegistry.getInstance().getDefaultMetaData(IRPTTimeSeriesMetaData.class);
	}

	public static IRPTTimeSeriesMetaData[] getMetaDatas() {
		return MetaDataRegistry.getInstance().getAllMetaDatasByClass(IRPTTimeSeriesMetaData.class);
	}
}
