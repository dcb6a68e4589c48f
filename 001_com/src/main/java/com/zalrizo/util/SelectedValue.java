package com.zalrizo.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A Java Bean for choosing one item from a list of values. The permitted values, and current selected value may both be set. 
 */

public abstract class SelectedValue {

  /**
   * This marks "nothing selected"; it is the lowest index that setSelectedIndex accepts.
   */
  public final static int NULL_SELECTED_VALUE_INDEX = -1;
    //A subclass must provide an implementation for returnValueSet
  protected abstract ArrayList returnValueSet();


  /**
   * @see #setSelectedValue
   * @see #setSelectedIndex
   */
  public SelectedValue() {
    this.selectedIndex = NULL_SELECTED_VALUE_INDEX;
  }

  
  /**
   * Return the number of elements in the set of data.  
   * @return Int containing the number of dataValues in this object.
   */
  public final int getValueSetSize() {
    return returnValueSet().size();
  }

  public int getSelectedIndex()  {
    return selectedIndex;
  }



  /**
   * Get the selected object from the value set.
   *
   *  Will be null if no value has been set as either a valid selected value or a selectedIndex
   *  @return the selected object of the value set, or null if nothing is selected.
   */

  public Object getSelectedValue() {
    Object ret = null;
    if (getSelectedIndex() != NULL_SELECTED_VALUE_INDEX) { //if we have a selected value
      ArrayList valueSet = returnValueSet();
      // If the value set shrinks after a selection is made, this get can throw
      // IndexOutOfBoundsException.
      ret = valueSet.get(selectedIndex);
    }
    return ret;
  }


  /**
   * If the selectedValue is null, we set the selectedIndex to the NULL_SELECTED_VALUE_INDEX
   * @param selectedValue
   */
  public void setSelectedValue(Object selectedValue) {
    if(selectedValue == null ) {
      setSelectedIndex(NULL_SELECTED_VALUE_INDEX);
    } else {
      // A value that is not in the set gives indexOf −1, which is the same as clearing the
      // selection instead of raising an error.
      int toSetIndex = returnValueSet().indexOf(selectedValue);
      setSelectedIndex(toSetIndex);
    }
  }

  public void setSelectedIndex(int selectedIndex) {
    // Accepted indexes run from −1 up to size − 1. On an empty set only −1 passes.
    if ((selectedIndex >= NULL_SELECTED_VALUE_INDEX) && (selectedIndex <  getValueSetSize())) {
      this.selectedIndex = selectedIndex;
    } else {
      throw new IllegalArgumentException("setSelectedIndex: " + selectedIndex + " out of bounds");
    }
  }

  /**
   * return the current choice details as a String
   * @return String the string representation of the object this select refers to.
   */
  public String toString() {
    return (getSelectedIndex() == NULL_SELECTED_VALUE_INDEX) ? "" :
       (returnValueSet().get(getSelectedIndex())).toString() ;
  }

  public boolean equals(Object that){
    if (this == that) {
      return true;
    }
    if (that instanceof SelectedValue) {
      // Two selections are equal when the value lists are equal and the selected positions match.
      // hashCode is not overridden to match this.
      return (returnValueSet().equals(((SelectedValue) that).returnValueSet())
           && this.selectedIndex == ((SelectedValue) that).getSelectedIndex());
    } else {
      return false;
    }
  }



  /**
   * return a copy of the list over which the selection is being made.
   */
   public final ArrayList getValueSetAsArrayList() {
      // The copy is shallow: the list is new, but its elements are shared with the value set.
      return (ArrayList) returnValueSet().clone();
   }

   public final Iterator getValueSetAsIterator() {
      return returnValueSet().iterator();
   }

   public final Object[] getValueSetAsArray() {
      return  returnValueSet().toArray();
   }

   public Object getValue(int index){
      return returnValueSet().get(index);
   }


   private int selectedIndex = NULL_SELECTED_VALUE_INDEX;



}
