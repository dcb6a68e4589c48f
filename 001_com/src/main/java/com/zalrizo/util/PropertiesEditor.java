/*
 * Keeps an ordered Swing list model of property holders, each wrapped with an editable copy of its
 * property values. Callers edit the copies by list position and property index, then write them
 * back with saveValuesAt or saveAllValues. Each wrapper listens to its holder and re-reads all
 * values when notified, which drops unsaved edits for that holder.
 */
package com.zalrizo.util;

import javax.swing.DefaultListModel;

/**
 * The <tt>PropertiesEditor</tt> keeps a list of property holders together with
 * temporary copies of their property values.
 */
public class PropertiesEditor
{
	/**
	 * Base wrapper holding only the holder. On its own it is the search key in
	 * removePropertiesHolder, copying no values and registering no listener. Its equals compares
	 * description text, so two distinct holders with the same description count as equal.
	 */
	protected static class EmptyPropertyHoldersData
	{
		protected IPropertiesHolder holder_;

		public EmptyPropertyHoldersData(IPropertiesHolder holder)
		{
			holder_=holder;
		}

		public IPropertiesHolder getHolder()
		{
			return holder_;
		}

		public Object getNameAt(int index)
		{
			return holder_.getPropertyNameAt(index);
		}

		public boolean equals(Object obj)
		{
			if(obj instanceof PropertyHoldersData)
				return ((PropertyHoldersData)obj).toString().equals(this.toString());
			else if(obj instanceof IPropertiesHolder)
				return ((IPropertiesHolder)obj).getDescription().toString().equals(this.toString());
			else if(obj instanceof String)
				return ((String)obj).equals(this.toString());
			else
				return super.equals(obj);
		}

		public String toString()
		{
			return holder_.getDescription().toString();
		}
	}

	protected static class PropertyHoldersData extends EmptyPropertyHoldersData implements IPropertyChangeListener
	{
		/**
		 * Temporary copy of the holder's values, indexed like its properties; updateProperties
		 * replaces it whole.
		 */
		private Object[] values;

		public PropertyHoldersData(IPropertiesHolder holder)
		{
			super(holder);
			holder_.addPropertyChangeListener(this);
			updateProperties();
		}

		public int getSize()
		{
			return values.length;
		}

		public Object getValueAt(int index)
		{
			return values[index];
		}

		public void setValueAt(int index,Object value)
		{
			values[index]=value;
		}

		public void saveValues()
		{
			IPropertiesHolder holder=getHolder();
			// The array is captured first, so the loop finishes over the starting values even if a
			// change notification during setPropertyValueAt replaces values.
			Object[] toSave=values;
			for(int i=0;i<toSave.length;++i)
				holder.setPropertyValueAt(i,toSave[i]);
		}

		public void propertyChanged(PropertyChangeEvent propertyChangeEvent)
		{
			updateProperties();
		}

		protected void updateProperties()
		{
			IPropertiesHolder holder=getHolder();
			int propertiesCount=holder.getPropertiesCount();
			// Sized to the current count, so indices follow a holder whose property count changed;
			// unsaved temporary values are lost here.
			values=new Object[propertiesCount];
			for(int i=0;i<propertiesCount;++i)
				values[i]=holder.getPropertyValueAt(i);
		}
	}

	protected DefaultListModel holdersListModel_=new DefaultListModel();

	public DefaultListModel getHoldersListModel()
	{
		return holdersListModel_;
	}

	public IPropertiesHolder getHolderAt(int index)
	{
		return ((PropertyHoldersData)holdersListModel_.getElementAt(index)).getHolder();
	}

	public int getHoldersCount()
	{
		return holdersListModel_.size();
	}

	public void addPropertiesHolder(IPropertiesHolder obj)
	{
		holdersListModel_.addElement(new PropertyHoldersData(obj));
	}

	public void removePropertiesHolder(IPropertiesHolder obj)
	{
		// DefaultListModel calls equals on this key, so the first wrapper with a matching
		// description is removed; no match leaves the list unchanged.
		holdersListModel_.removeElement(new EmptyPropertyHoldersData(obj));
	}

	public void removePropertiesHolderAt(int index)
	{
		holdersListModel_.removeElementAt(index);
	}

	/**
	 * The method moves the current element up and returns
	 * the index of the element after the move.
	 * It returns index-1 if OK, index if failure
	 */
	public int moveHolderUp(int index)
	{
		int rv=index;
		// The element is read before the bounds check, so an out-of-range index throws. Example:
		// index 2 moves to 1 and returns 1, while index 0 returns 0 unchanged.
		PropertyHoldersData elemToMove=(PropertyHoldersData)holdersListModel_.elementAt(index);
		if(index>0)
		{
			holdersListModel_.removeElementAt(index);
			holdersListModel_.insertElementAt(elemToMove,index-1);
			--rv;
		}
		return rv;
	}

	/**
	 * The method moves the current element down and returns
	 * the index of the element after the move.
	 * It returns index+1 if OK, index if failure
	 */
	public int moveHolderDown(int index)
	{
		int rv=index;
		PropertyHoldersData elemToMove=(PropertyHoldersData)holdersListModel_.elementAt(index);
		// Example: with 3 elements, index 1 moves to 2 and returns 2, while index 2 is last and
		// returns 2 unchanged.
		if(index<holdersListModel_.size()-1)
		{
			holdersListModel_.removeElementAt(index);
			holdersListModel_.insertElementAt(elemToMove,index+1);
			++rv;
		}
		return rv;
	}

	public void saveValuesAt(int index)
	{
		PropertyHoldersData pte=(PropertyHoldersData)holdersListModel_.elementAt(index);
		pte.saveValues();
	}

	public void saveAllValues()
	{
		for(int i=0;i<holdersListModel_.size();++i)
		{
			PropertyHoldersData pte=(PropertyHoldersData)holdersListModel_.elementAt(i);
			pte.saveValues();
		}
	}

	public IPropertiesHolder[] getOrder()
	{
		IPropertiesHolder[] holders=new IPropertiesHolder[holdersListModel_.size()];
		for(int i=0;i<holders.length;++i)
		{
			PropertyHoldersData pte=(PropertyHoldersData)holdersListModel_.elementAt(i);
			holders[i]=pte.getHolder();
		}
		return holders;
	}

	public void setTemporaryPropertyValueAt(int indexToElement,int index,Object value)
	{
		// indexToElement picks the holder by list position and index picks the property; the value
		// stays local until saved.
		PropertyHoldersData pte=(PropertyHoldersData)holdersListModel_.elementAt(indexToElement);
		pte.setValueAt(index,value);
	}
	public Object getTemporaryPropertyValueAt(int indexToElement,int index)
	{
		PropertyHoldersData pte=(PropertyHoldersData)holdersListModel_.elementAt(indexToElement);
		return pte.getValueAt(index);
	}
	public Object getPropertyNameAt(int indexToElement,int index)
	{
		PropertyHoldersData pte=(PropertyHoldersData)holdersListModel_.elementAt(indexToElement);
		return pte.getNameAt(index);
	}
	public int getPropertiesCountAt(int indexToElement)
	{
		PropertyHoldersData pte=(PropertyHoldersData)holdersListModel_.elementAt(indexToElement);
		return pte.getSize();
	}
}
