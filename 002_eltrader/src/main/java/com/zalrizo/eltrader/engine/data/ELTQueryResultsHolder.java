/*
 * Holds the messages a query returned, plus three counters: how many matches existed, how many
 * were asked for, and how many came back. A supplied Vector is kept in its own field and any other
 * Collection in a general field. A container must be set, through the constructor or the setter,
 * before add or size is used.
 */
package com.zalrizo.eltrader.engine.data;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTMessage;

import java.util.Collection;
import java.util.Vector;

public class ELTQueryResultsHolder {

	private int amountThatCouldHaveBeenRetrieved = 0;
	private int amountRequestedToRetrieve = 0;
	private int amountRetrieved = 0;
	
	private Collection<ELTMessage> collectionContainer = null;
	private Vector<ELTMessage> vectorContainer = null;
	
	public ELTQueryResultsHolder() {
	}
	
	public ELTQueryResultsHolder(Collection<ELTMessage> dataSet) {
		setResultContainer(dataSet);
	}
	
	public Collection<ELTMessage> getResultContainer() {
		// Reads prefer the Vector field while add prefers the Collection field; with only one
		// field set, both use it.
		return (vectorContainer != null) ? vectorContainer : collectionContainer;
	}
	
	public void setResultContainer(Collection<ELTMessage> oTarget) {
		// Any non-null argument is a Collection, so the error branch is reached only for null,
		// where getClass throws NullPointerException.
		if (oTarget instanceof Vector)
			this.vectorContainer = (Vector<ELTMessage>)oTarget;
		else if (oTarget instanceof Collection)
			this.collectionContainer = oTarget;
		else
			ELTSystem.getLogFacility().error().write(this, new Object[] { oTarget.getClass().getName(), " is not a supported ResultSet container"});
	}
	
	public void add(ELTMessage e) {
		// With no container set, the message is only logged and then dropped.
		if (collectionContainer != null)
			collectionContainer.add(e);
		else
		if (vectorContainer != null)
			vectorContainer.addElement(e);
		else
			ELTSystem.getLogFacility().error().write(this, new Object[] {"ResultSet container was not set"});
	}	

	public int getAmountRequestedToRetrieve() {
		return amountRequestedToRetrieve;
	}
	
	public void setAmountRequestedToRetrieve(int amountRequestedToRetrieve) {
		this.amountRequestedToRetrieve = amountRequestedToRetrieve;
	}
	
	public int getAmountThatCouldHaveBeenRetrieved() {
		return amountThatCouldHaveBeenRetrieved;
	}
	
	public void setAmountThatCouldHaveBeenRetrieved(int amountThatCouldHaveBeenRetrieved) {
		this.amountThatCouldHaveBeenRetrieved = amountThatCouldHaveBeenRetrieved;
	}
	
	public int getAmountRetrieved() {
		return amountRetrieved;
	}
	
	public void setAmountRetrieved(int amountRetrieved) {
		this.amountRetrieved = amountRetrieved;
	}
	
	public int getAmountRemaining() {
		// Example: 50 possible and 20 retrieved gives 30; nothing clamps the result, so it goes
		// negative if more were retrieved than were possible.
		return amountThatCouldHaveBeenRetrieved - amountRetrieved;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("amountThatCouldHaveBeenRetrieved_=");
		sb.append(amountThatCouldHaveBeenRetrieved);
		sb.append(", amountRequestedToRetrieve_=");
		sb.append(amountRequestedToRetrieve);
		sb.append(", amountRetrieved_=");
		sb.append(amountRetrieved);
		sb.append(", amountRemaining_=");
		sb.append(getAmountRemaining());
		sb.append(", collectionContainer_=");
		// Only whether each container is set is printed, not its contents.
		sb.append((collectionContainer != null));
		sb.append(", vectorContainer_=");
		sb.append((vectorContainer != null));
		return sb.toString();
	}
	
	public int size() {
		// getResultContainer returns null when no container is set, so this throws
		// NullPointerException.
		return getResultContainer().size();
	}	
}
