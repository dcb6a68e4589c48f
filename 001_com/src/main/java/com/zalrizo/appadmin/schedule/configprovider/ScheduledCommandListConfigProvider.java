/*
 * Collects scheduled-command config providers in a list, building one for every child element of
 * an XML node when one is given, and saves them by calling save on each in list order.
 */
package com.zalrizo.appadmin.schedule.configprovider;

import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScheduledCommandListConfigProvider implements IScheduledCommandListConfigProvider {

	public ScheduledCommandListConfigProvider() {
	}
	
	public ScheduledCommandListConfigProvider(XMLData parent) {
		// A null parent leaves the list empty, the same as the no-argument constructor.
		if (parent != null) {
			Iterator eachScheduledCommand = parent.getChildElements();
			while (eachScheduledCommand.hasNext()) {
				addProvider(new ScheduledCommandConfigProvider((XMLData)eachScheduledCommand.next()));
			}
		}
	}

	public int addProvider(IScheduledCommandConfigProvider provider) {
		providers_.add(provider);
		// indexOf returns the first match, so adding the same provider twice reports the index of
		// its first entry.
		return providers_.indexOf(provider);
	}
	
	public void removeProvider(int index) {
		providers_.remove(index);
	}
	
	public void save() {
		Iterator eachProvider = providers_.iterator();
		while (eachProvider.hasNext()) {
			((IScheduledCommandConfigProvider)eachProvider.next()).save();
		}
	}
	
	public Iterator getIterator() {return providers_.iterator();}
	
	public String toString() {
		return "[ providers_: " + providers_ + " ]";
	}

	private List providers_ = new ArrayList();
	public static final String CFG_SCHEDULED_COMMAND_LIST = "ScheduledCommandList";
}
