package com.zalrizo.util;

import java.util.Iterator;

/** This class is a DefaultSelectedValue that will return a value for the property that is not in the
 *  object's set model.
 */
public class EditableSelectedValue extends DefaultSelectedValue
{
	 // Value holder for the object.
	 private Object selectedValue = null;

    /** Blank constructor. */
    public EditableSelectedValue() { super(); }

    /** Creates the value set, and uses the iterator passed in as basis for set. */
    public EditableSelectedValue(Iterator iterator)
    {
        super(iterator);
    }

    /** Use the array to create an iterator over a value set. */
    public EditableSelectedValue(Object[] values)
    {
        super(values);
    }

    /** Override the selected index value with a custom value. */
    @Override
    public void setSelectedValue( Object value )
    {
        // The value may be outside the value set; in that case getSelectedIndex returns -1.
        selectedValue = value;
    }

    /** Selects the object at the given index of the value set. */
    @Override
    public void setSelectedIndex(int index) {
    	super.setSelectedIndex(index);
    	// Syncs the custom value with the index, so setting the index overrides any earlier custom
    	// value.
    	selectedValue = super.getSelectedValue();
    }

    /** Returns the index of the selected value in the value set, or -1 if it is not in it */
    @Override
    public int getSelectedIndex()  { return returnValueSet().indexOf(selectedValue); }

    /**
     * Returns the selected value, which may be a custom value that is not
     * in the value set.
     */
    @Override
    public Object getSelectedValue() { return selectedValue; }

    /** Converts the selected value to a String. */
    @Override
    public String toString() { return (selectedValue != null) ? selectedValue.toString() : ""; }
}
