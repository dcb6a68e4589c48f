// Stand-in for the HyperFeed SDK (hfjsdk.db.HFDBSecurityProfile): the security profile database.
package hfjsdk.db;

import hfjsdk.exception.HFException;

public class HFDBSecurityProfile {
	public void start() throws HFException {
	}

	public void done() throws HFException {
	}
}
