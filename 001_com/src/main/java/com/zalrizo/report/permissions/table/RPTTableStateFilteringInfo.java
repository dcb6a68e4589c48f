package com.zalrizo.report.permissions.table;

import com.zalrizo.security.permissions.ParameterContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.operations.OrBooleanOperation;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Contains filtering restriction information (set of expressions) per each
 * meta-data.
 *
 */
public class RPTTableStateFilteringInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = -3508309239438178074L;

	/**
	 * Array of restriction info objects.
	 */
	RPTRestrictionInfo[] restrictionInfos_;

	/**
	 * Constructs new object instance for the specified array of restriction
	 * information. This array cannot be null. If there is no any restrictions,
	 * the array must be empty not null.
	 * 
	 * @param restrictionInfos
	 *            RPTRestrictionInfo[]
	 */
	public RPTTableStateFilteringInfo(RPTRestrictionInfo[] restrictionInfos) {
		if (restrictionInfos == null) {
			throw new IllegalArgumentException(
					"An array of restriction info cannot be null");
		}

		restrictionInfos_ = restrictionInfos;
	}

	/**
	 * Returns filter expression for the specified meta-data.
	 * 
	 * @param metaDataId
	 *            Object -- meta-data ID
	 * @return BoolExpr
	 */
	public BoolExpr getExpression(Object metaDataId) {
		BoolExpr expression = null;

		// Find restriction expression for the specified meta-data ID
		for (int i = 0; i < restrictionInfos_.length; i++) {
			// Returns the first restriction whose ID matches; the stored meta-data ID must not be
			// null.
			if (restrictionInfos_[i].getMetaDataId().equals(metaDataId)) {
				expression = restrictionInfos_[i].getExpression();
				break;
			}
		}

		return expression;
	}

	/**
	 * Merges current object state with another one. Restrictions for the same
	 * meta-data will be combined with OR operation.
	 * 
	 * @param additionalInfo
	 *            RPTTableStateFilteringInfo
	 */
	public void merge(RPTTableStateFilteringInfo additionalInfo) {
		// After merging, the current restrictions come only from the entries listed in
		// additionalInfo.
		RPTRestrictionInfo[] newRestrictionInfos = additionalInfo.restrictionInfos_;

		// Combined list of restrictions
		ArrayList combinedList = new ArrayList();

		// Scan through the list of new restrictions
		for (int k = 0; k < newRestrictionInfos.length; k++) {
			// Try to search for restrictions of current meta-data in the
			// current
			// permission
			int restrictionInfoIndex = -1;
			// Linear search, so a merge costs the product of both array lengths.
			for (int j = 0; j < this.restrictionInfos_.length; j++) {
				if (this.restrictionInfos_[j].getMetaDataId().equals(
						newRestrictionInfos[k].getMetaDataId())) {
					restrictionInfoIndex = j;
					break;
				}
			}

			if (restrictionInfoIndex != -1) {
				// Newly available restriction must be merged to existing one
				BoolExpr newExpression = newRestrictionInfos[k].getExpression();
				BoolExpr existingExpression = this.restrictionInfos_[restrictionInfoIndex]
						.getExpression();

				// no need to change the expression if new one is empty
				if (newExpression == null || newExpression.isEmpty()) {
					// An empty or missing incoming expression gives no entry in the combined list
					// for this meta-data ID.
					continue;
				}

				if (existingExpression == null || existingExpression.isEmpty()) {
					// An empty or missing current expression is treated as unrestricted, and the
					// ID is also dropped from the result.
					continue;
				}

				// We can modify the expression from the current state safely
				// but not the expression from external
				// state
				BoolExpr newExpressionClone = cloneExpression(newExpression);
				if (newExpressionClone == null) {
					// If the clone is null, the loop ends and later incoming restrictions are not
					// added.
					break;
				}

				// Create OR
				existingExpression.addOperation(OrBooleanOperation.VALUE);

				// Actual merge
				existingExpression.addElement(newExpressionClone);

				// The current expression object is modified in place, so anything that still holds
				// it sees "A < 1 OR A > B".
				combinedList.add(new RPTRestrictionInfo(
						newRestrictionInfos[k].getMetaDataId(),
						existingExpression));
			} else {
				// Add new restriction information
				combinedList.add((RPTRestrictionInfo) newRestrictionInfos[k].clone());
			}
		}

		// Copy result to the current permission
		this.restrictionInfos_ = (RPTRestrictionInfo[]) combinedList
				.toArray(new RPTRestrictionInfo[combinedList.size()]);
	}

	/**
	 * Returns string representation of this object.
	 * 
	 * @return String
	 */
	public String toString() {
		// Only restrictions with a non-empty expression are counted, so the count can be lower
		// than the array length.
		int count = 0;

		for (int k = 0; k < restrictionInfos_.length; k++) {
			if (restrictionInfos_[k].getExpression() == null
					|| restrictionInfos_[k].getExpression().isEmpty()) {
				continue;
			}
			
			count++;
		}
		
		return count + " restriction(s)";
	}

	/**
	 * Returns information about this object instance. It is useful for
	 * debugging.
	 * 
	 * @return String
	 */
	public String debugInfo() {
		StringBuilder infoBuffer = new StringBuilder();
		infoBuffer.append("Restriction count:").append(restrictionInfos_.length)
				.append('\n');

		for (int k = 0; k < restrictionInfos_.length; k++) {
			infoBuffer.append(restrictionInfos_[k].debugInfo()).append('\n');
		}

		return infoBuffer.toString();
	}

	/**
	 * Creates a clone of this object
	 * 
	 * @return Object
	 */
	public Object clone() {
		RPTRestrictionInfo[] clonedInfos = new RPTRestrictionInfo[restrictionInfos_.length];

		for (int i = 0; i < clonedInfos.length; i++) {
			clonedInfos[i] = (RPTRestrictionInfo) restrictionInfos_[i].clone();
		}

		// Each restriction is copied, so changes to the clone's exprString_ do not reach this
		// object.
		return new RPTTableStateFilteringInfo(clonedInfos);
	}

	/**
	 * Creates a clone of specified expression.
	 * 
	 * @param expression
	 *            BoolExpr
	 * @return BoolExpr
	 */
	private static BoolExpr cloneExpression(BoolExpr expression) {
		BoolExpr clonedExpression = null;

		try {
			clonedExpression = (expression == null) ? null : expression
					.clone();
		} catch (CloneNotSupportedException cntEx) {
			GlobalSystem.getLogFacility().error().write(
					"Cannot clone expression: " + cntEx.getMessage());
			// If cloning fails, the original expression is returned, and the caller may then share
			// and modify it.
			clonedExpression = expression;
		}
		return clonedExpression;
	}

	/**
	 * Stores information related to particular meta-data.
	 * 
	 */
	public static class RPTRestrictionInfo implements Serializable, Cloneable {
		private static final long serialVersionUID = 4138972972081417166L;
		/**
		 * Meta-data ID.
		 */
		Object metaDataId_;

		/**
		 * Filtering expression for the specified meta-data, stored as a
		 * string.
		 */
		String exprString_;

		/**
		 * Expression created on lazy basis.
		 */
		BoolExpr expression_;

		/**
		 * Constructs new instance for specified meta-data ID and filtering
		 * string for it.
		 * 
		 * @param metaDataId
		 *            Object -- meta-data ID
		 * @param exprString
		 *            String -- filtering expression for the meta-data
		 */
		public RPTRestrictionInfo(Object metaDataId, String exprString) {
			metaDataId_ = metaDataId;
			exprString_ = exprString;
		}

		/**
		 * Constructs new instance for specified meta-data ID and filtering
		 * expression for it.
		 * 
		 * @param metaDataId
		 *            Object -- meta-data ID
		 * @param expression
		 *            BoolExpr -- filtering expression for the meta-data
		 */
		public RPTRestrictionInfo(Object metaDataId, BoolExpr expression) {
			// exprString_ is taken from the expression at construction time and is not updated
			// when the expression changes later.
			this(metaDataId, (expression == null) ? null : expression
					.toSQLString());
			expression_ = expression;
		}

		/**
		 * Returns meta-data ID.
		 * 
		 * @return Object
		 */
		public Object getMetaDataId() {
			return metaDataId_;
		}

		/**
		 * @return BoolExpr
		 */
		public BoolExpr getExpression() {
			// Create actual expression on first request
			if (expression_ == null && exprString_ != null) {
				// Parsed at most once per successful result; if parsing fails, null is returned
				// and parsing is tried again on every call.
				expression_ = createExpression(metaDataId_, exprString_);
			}
			return expression_;
		}

		/**
		 * Creates a clone of this object
		 * 
		 * @return Object
		 */
		public Object clone() {
			RPTRestrictionInfo clone;

			// If the expression has not been parsed yet, copying the immutable string is enough.
			if (expression_ == null) {
				// If expression was not initiated, it is safe to clone just the
				// expression string
				clone = new RPTRestrictionInfo(metaDataId_, exprString_);
			} else {
				clone = new RPTRestrictionInfo(metaDataId_,
						RPTTableStateFilteringInfo.cloneExpression(expression_));
			}

			return clone;
		}

		/**
		 * Creates boolean expression from string.
		 * 
		 * @param metaDataId
		 *            Object
		 * @param exprString
		 *            String
		 * @return BoolExpr
		 */
		private BoolExpr createExpression(Object metaDataId, String exprString) {
			BoolExpr expression = null;

			try {
				// A meta-data ID with no registered meta-data passes null fields meta-data to the
				// parser.
				expression = new BoolExpr(findFieldsMetaData(metaDataId),
						exprString);
			} catch (ExprException exprEx) {
				GlobalSystem.getLogFacility().error().write(
						"Cannot create expression for restriction: "
								+ exprEx.getMessage());
			}

			return expression;
		}

		/**
		 * Stores this object.
		 * 
		 * @param objOut
		 *            ObjectOutputStream
		 * @throws IOException
		 */
		private void writeObject(ObjectOutputStream objOut) throws IOException {
			// Only the ID and the string are written; the cached expression_ is transient and
			// rebuilt on first use.
			objOut.writeObject(metaDataId_);
			UtilityFunctions.writeString(objOut, exprString_);
		}

		/**
		 * Restores this object.
		 * 
		 * @param objIn
		 *            ObjectInputStream
		 * @throws IOException
		 * @throws ClassNotFoundException
		 */
		private void readObject(ObjectInputStream objIn) throws IOException,
				ClassNotFoundException {
			metaDataId_ = objIn.readObject();
			// The read order must match the write order in writeObject.
			exprString_ = UtilityFunctions.readString(objIn,
					new StringBuilder());
		}

		/**
		 * Finds field meta-data by meta-data ID.
		 * 
		 * @param metaDataId
		 *            Object
		 * @return IFieldsMetaData
		 */
		private IFieldsMetaData findFieldsMetaData(Object metaDataId) {
			IMetaData metaData = MetaDataRegistry.getInstance().getMetaData(
					metaDataId);
			IFieldsMetaData fieldsMetaData = (metaData != null) ? metaData
					.getFieldsMetaData() : null;

			return fieldsMetaData;
		}

		/**
		 * Returns information about this object instance. It is useful for
		 * debugging.
		 * 
		 * @return String
		 */
		public String debugInfo() {
			return "Metadata: " + metaDataId_ + "; Expression:" + exprString_;
		}
	}

	/**
	 * test
	 * 
	 * @param args
	 *            String[]
	 */
	public static void main(String[] args) {
		RPTTableStateFilteringInfo info1 = null, info2 = null;

		try {
			info1 = new RPTTableStateFilteringInfo(
					new RPTRestrictionInfo[] { new RPTRestrictionInfo(
							"metadata1", new BoolExpr((IFieldsMetaData) null, "A < 1")) });
			info2 = new RPTTableStateFilteringInfo(
					new RPTRestrictionInfo[] { new RPTRestrictionInfo(
							"metadata1", new BoolExpr((IFieldsMetaData) null, "A > B")) });
		} catch (Throwable th) {
			th.printStackTrace();
		}

		ParameterContainer container = new ParameterContainer();
		// The parameter key "info" is not FILTERING_INFO_PARAM_ID, so getExpression and merging on
		// these permissions will not find it.
		container.setParameterValue("info", info1);

		RPTTableReportStatePermission perm1 = new RPTTableReportStatePermission(
				"", "", container);
		RPTTableReportStatePermission perm2 = (RPTTableReportStatePermission) perm1
				.clone();

		// Compute hash codes
		System.out.println("hashcode1 = "
				+ ((RPTTableStateFilteringInfo) perm1.getParameters()
						.getParameterValue("info")).getExpression("metadata1")
						.hashCode());
		System.out.println("hashcode2 = "
				+ ((RPTTableStateFilteringInfo) perm2.getParameters()
						.getParameterValue("info")).getExpression("metadata1")
						.hashCode());

		RPTTableStateFilteringInfo clonedInfo = (RPTTableStateFilteringInfo) info1
				.clone();

		System.out.println("info1:" + info1.debugInfo());
		System.out.println("info2:" + info2.debugInfo());

		// Merging
		info1.merge(info2);
		System.out.println("merge result 1 <<< 2:\n" + info1.debugInfo());

		info2.merge(clonedInfo);
		System.out.println("merge result 2 >>> 1:\n" + info2.debugInfo());
	}
}
