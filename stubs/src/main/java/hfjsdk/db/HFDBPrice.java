// Stand-in for the HyperFeed SDK (hfjsdk.db.HFDBPrice): the price database of the feed.
package hfjsdk.db;

import hfjsdk.exception.HFException;

public class HFDBPrice {
	public void start() throws HFException {
	}
}
