package com.zalrizo.util;

/**
 * Object with an indexed list of named properties that an editor can show and change.
 */
public interface IPropertiesHolder
{
	public Object getDescription();

	public int getPropertiesCount();

	public Object getPropertyNameAt(int index);

	public Object getPropertyValueAt(int index);

	/**
	 * Listeners added through addPropertyChangeListener are told when properties change.
	 */
	public void setPropertyValueAt(int index, Object value);

	public void addPropertyChangeListener(IPropertyChangeListener listener);
}
