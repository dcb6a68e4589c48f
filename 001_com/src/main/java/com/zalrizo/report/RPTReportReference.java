package com.zalrizo.report;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A reference to the report.
 */
public class RPTReportReference implements IRPTReportReference {
	private String reportName;
	private String[] managerNames;
	private IRPTReportInfo reportInfo;
	private IRPTStateQuery stateQuery;

	public RPTReportReference() {
	}

	/**
	 * If the spec cannot be read, reportInfo stays null. If runtime info fails, the manager list
	 * becomes empty and the sources empty.
	 */
	public RPTReportReference(IRPTReport report, IRPTStateQuery stateQuery) {
		reportName = report.getName();

		IRPTReportSpec spec = null;

		try {
			spec = (IRPTReportSpec) report.getSpec();
		} catch (RPTAccessException re) {
			GlobalSystem.getLogFacility().error().write(re);
		}

		IRPTReportReference sourceRefs[] = null;

		try {
			managerNames = report.getRuntimeInfo()
					.getManagersReportIsRegisteredWith();

			if (spec != null)
				sourceRefs = report.getRuntimeInfo().getSourceReportReferences();
		} catch (RPTAccessException re) {
			managerNames = new String[0];
			if (spec != null)
				sourceRefs = IRPTReportReference.EMPTY_ARRAY;
		}

		if (spec != null)
			reportInfo = new RPTReportInfo(spec, sourceRefs);

		this.stateQuery = stateQuery;
	}

	public RPTReportReference(IRPTReport report) {
		this(report, RPTCompleteStateQuery.getDefaultInstance());
	}

	/**
	 * Constructs a reference with a single manager name that a report is
	 * registered with.
	 */
	public RPTReportReference(String reportName, String managerName,
			IRPTStateQuery stateQuery) {
		this(reportName, new String[] { managerName }, stateQuery);
	}

	public RPTReportReference(String reportName, String managers[],
			IRPTStateQuery stateQuery) {
		// A null report name is stored as an empty string, so hashCode() and equals() can use it.
		this.reportName = reportName == null ? "" : reportName;

		// Manager names go through environment variable substitution; a name that fails to parse
		// is logged and left null in the result.
		this.managerNames = substituteVariables(managers == null ? EmptyArrays.STRING_ARRAY
				: managers);
		this.stateQuery = stateQuery;
	}

	public RPTReportReference(String reportName, String managerName) {
		this(reportName, new String[] { managerName });
	}

	public RPTReportReference(String reportName, String managers[]) {
		this(reportName, managers, RPTCompleteStateQuery.getDefaultInstance());
	}

	public RPTReportReference(IRPTReportInfo reportInfo, String[] managers,
			IRPTStateQuery stateQuery) {
		this.reportInfo = reportInfo;
		this.managerNames = substituteVariables(managers == null ? EmptyArrays.STRING_ARRAY
				: managers);
		// The report name is taken from the spec, so reportInfo must be non-null here.
		this.reportName = this.reportInfo.getReportSpec().getReportName();
		this.stateQuery = stateQuery;
	}

	public RPTReportReference(IRPTReportInfo reportInfo, String[] managers) {
		this(reportInfo, managers, RPTCompleteStateQuery.getDefaultInstance());
	}

	/**
	 * Returns an array of strings that specify names of managers the report is
	 * registered with.
	 */
	public String[] getManagersReportIsRegisteredWith() {
		return managerNames;
	}

	/**
	 * Returns the name of the report this reference refers to.
	 */
	public String getReportName() {
		return reportName;
	}

	public IRPTReportInfo getReportInfo() {
		return reportInfo;
	}

	/**
	 * Returns the state query that should be used together with this reference
	 * to a report.
	 */
	public IRPTStateQuery getStateQuery() {
		return stateQuery;
	}

	/**
	 * Derives a new report reference from this reference by substituting a new
	 * state query.
	 */
	public IRPTReportReference deriveReference(IRPTStateQuery newStateQuery) {
		// Passing managerNames through the constructor substitutes variables again on already
		// substituted names.
		RPTReportReference res = new RPTReportReference(reportName,
				managerNames, newStateQuery);
		res.reportInfo = this.reportInfo;

		return res;
	}

	/**
	 * Derives a new report reference from this reference by substituting a new
	 * report name.
	 */
	public IRPTReportReference deriveReference(String newReportName) {
		RPTReportReference res = new RPTReportReference(newReportName,
				managerNames, stateQuery);
		res.reportInfo = this.reportInfo;

		return res;
	}

	/**
	 * Returns a hash code value for this reference.
	 */
	public int hashCode() {
		// Uses only the name, so equal references share a hash; equals() also compares managers
		// and query.
		return reportName.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (!(obj instanceof IRPTReportReference))
			return false;

		IRPTReportReference aRef = (IRPTReportReference) obj;

		// Manager arrays must match element by element and in the same order.
		return aRef.getReportName().equals(getReportName())
				&& matchesManagers((Object[]) aRef
						.getManagersReportIsRegisteredWith())
				&& matchesStateQuery(aRef.getStateQuery());
	}

	private boolean matchesManagers(Object anObject[]) {
		return Arrays.equals(anObject, getManagersReportIsRegisteredWith());
	}

	/**
	 * Two null queries match; otherwise equality is tried from both sides.
	 */
	private boolean matchesStateQuery(IRPTStateQuery anotherStateQuery) {
		return stateQuery == null && anotherStateQuery == null
				|| stateQuery != null && stateQuery.equals(anotherStateQuery)
				|| anotherStateQuery != null
				&& anotherStateQuery.equals(stateQuery);
	}

	private String[] substituteVariables(String aStrings[]) {
		String aResultStrings[] = new String[aStrings.length];
		for (int aIndex = 0; aIndex < aStrings.length; ++aIndex)
			try {
				aResultStrings[aIndex] = UtilityFunctions
						.substituteEnvironmentVariables(aStrings[aIndex]);
			} catch (ParseException pe) {
				GlobalSystem.getLogFacility().error().write(pe);
			}

		return aResultStrings;
	}

	public String toString() {
		return "Report name: " + getReportName() + "\n"
				+ "Managers report is registered with: "
				+ Arrays.toString(getManagersReportIsRegisteredWith()) + "\n"
				+ "Query: " + stateQuery;
	}

	/**
	 * readExternal() must read the fields in this order: name, managers, query, then a presence
	 * flag and the report info.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		UtilityFunctions.writeString(out, reportName);
		UtilityFunctions.writeStringArray(out, managerNames);
		out.writeObject(stateQuery);
		if (reportInfo != null) {
			out.writeBoolean(true);
			reportInfo.writeExternal(out);
		} else
			out.writeBoolean(false);

	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		this.readExternal(in, new StringBuilder());
	}

	public void readExternal(ObjectInput in, StringBuilder aBuffer)
			throws IOException, ClassNotFoundException {
		this.reportName = UtilityFunctions.readString(in, aBuffer);
		this.managerNames = UtilityFunctions.readStringArray(in, aBuffer);
		stateQuery = (IRPTStateQuery) in.readObject();
		if (in.readBoolean()) {
			reportInfo = new RPTReportInfo();
			reportInfo.readExternal(in, aBuffer);
		}
	}

	/**
	 * Writes an array of RPTReportReference object to the output stream. It
	 * assumes that all objects in the array implement IRPTReportReference
	 * interface.
	 * 
	 * @param out
	 *            destination stream
	 * @param aReferences
	 *            Array of RPTReportReferences.
	 */
	public static void writeReportReferences(ObjectOutput out,
			IRPTReportReference[] aReferences) throws IOException {
		// A null array is written as a count of -1; elements must be non-null.
		if (aReferences != null) {
			out.writeInt(aReferences.length);
			for (int aIndex = 0; aIndex < aReferences.length; ++aIndex)
				aReferences[aIndex].writeExternal(out);
		} else
			out.writeInt(-1);
	}

	/**
	 * Reads an array of RPTReportReference objects from the input stream.
	 * 
	 * @param in
	 *            A stream with serialized array of RPTReportReference objects.
	 * @param aBuffer
	 *            Reusable string buffer
	 */
	public static IRPTReportReference[] readReportReferences(ObjectInput in,
			StringBuilder aBuffer) throws IOException, ClassNotFoundException {
		IRPTReportReference aReferences[] = null;
		int aCount = in.readInt();
		// A count of -1 gives null, while 0 gives an empty array.
		if (aCount >= 0) {
			List<IRPTReportReference> aRead = new ArrayList<IRPTReportReference>();
			for (int aIndex = 0; aIndex < aCount; ++aIndex) {
				IRPTReportReference aReference = new RPTReportReference();
				aReference.readExternal(in, aBuffer);
				aRead.add(aReference);
			}
			aReferences = aRead.toArray(new IRPTReportReference[aRead.size()]);
		}
		return aReferences;
	}
}
