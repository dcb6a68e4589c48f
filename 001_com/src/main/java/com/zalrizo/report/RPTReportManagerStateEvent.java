/*
 * An event that carries, for each report, its name and the user tickets attached to it, and
 * serializes this after the state-event fields. Every array is written as an int length, with -1
 * for a null array, followed by each element from the last index down to the first. Each element
 * is preceded by a boolean that says whether it is present. Reading collects elements in stream
 * order and then fills the array back to front, which restores the original positions.
 */
package com.zalrizo.report;

import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class RPTReportManagerStateEvent extends RPTStateEvent {
	static final long serialVersionUID = 399149622536766646L;
	private RPTReportUsersInfo[] reportInfos;

	/**
	 * Class for report name and users list.
	 */
	public static class RPTReportUsersInfo implements IExternalizable {
		public String reportName_;
		public UserTicket[] users_;

		public RPTReportUsersInfo(String name_, UserTicket[] users_) {
			super();
			this.reportName_ = name_;
			this.users_ = users_;
		}

		protected RPTReportUsersInfo() {
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			UtilityFunctions.writeString(out, reportName_);
			// A null users array is encoded as length -1, so that readExternal can tell it apart
			// from an empty one.
			if (null == users_) {
				out.writeInt(-1);
			} else {
				out.writeInt(users_.length);
				for (int aI = users_.length - 1; 0 <= aI; --aI) {
					if (null != users_[aI]) {
						out.writeBoolean(true);
						users_[aI].writeExternal(out);
					} else {
						out.writeBoolean(false);
					}
				}
			}
		}

		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			this.readExternal(in, new StringBuilder());
		}

		public void readExternal(ObjectInput in, StringBuilder aBuffer)
				throws IOException, ClassNotFoundException {
			this.reportName_ = UtilityFunctions.readString(in, aBuffer);
			int aLength = in.readInt();
			// For length -1, or any negative length, users_ keeps its prior value, which is null
			// on an object built with the no-argument constructor.
			if (-1 < aLength) {
				List<UserTicket> aRead = new ArrayList<UserTicket>();
				for (int aI = aLength - 1; 0 <= aI; --aI) {
					UserTicket aTicket = null;
					if (in.readBoolean()) {
						aTicket = new UserTicket();
						aTicket.readExternal(in, aBuffer);
					}
					aRead.add(aTicket);
				}
				users_ = new UserTicket[aLength];
				for (int aI = 0; aI < aLength; ++aI) {
					// Example with users [a, b, c]: they are written as c, b, a and read into the
					// list as [c, b, a], so index 0 goes to users_[2] and index 2 goes to
					// users_[0], giving [a, b, c].
					users_[aLength - 1 - aI] = aRead.get(aI);
				}
			}
		}
	}

	public RPTReportManagerStateEvent() {
	}

	/**
	 * Constructor.
	 */
	public RPTReportManagerStateEvent(Object source, IRPTStateQuery query,
			RPTReportUsersInfo[] reportInfos) {
		super(source, (RPTEvent[]) null, query, true, true, false);
		this.reportInfos = reportInfos;
	}

	/**
	 * @return reportInfos
	 */
	public RPTReportUsersInfo[] getReportInfos() {
		return reportInfos;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// The superclass fields are written first, and readExternal reads them first, so the two
		// methods must keep this order.
		super.writeExternal(out);

		if (null == reportInfos) {
			out.writeInt(-1);
		} else {
			out.writeInt(reportInfos.length);
			for (int aI = reportInfos.length - 1; 0 <= aI; --aI) {
				if (null != reportInfos[aI]) {
					out.writeBoolean(true);
					reportInfos[aI].writeExternal(out);
				} else {
					out.writeBoolean(false);
				}
			}
		}
	}

	public void readExternal(ObjectInput in, StringBuilder aBuffer)
			throws IOException, ClassNotFoundException {
		super.readExternal(in, aBuffer);

		int aLength = in.readInt();
		if (-1 < aLength) {
			List<RPTReportUsersInfo> aRead = new ArrayList<RPTReportUsersInfo>();
			for (int aI = aLength - 1; 0 <= aI; --aI) {
				RPTReportUsersInfo aInfo = null;
				if (in.readBoolean()) {
					aInfo = new RPTReportUsersInfo();
					aInfo.readExternal(in, aBuffer);
				}
				aRead.add(aInfo);
			}
			// Null entries survive the round trip in their positions because each absent element
			// was written as false and read back as null.
			reportInfos = new RPTReportUsersInfo[aLength];
			for (int aI = 0; aI < aLength; ++aI) {
				reportInfos[aLength - 1 - aI] = aRead.get(aI);
			}
		}
	}

}
