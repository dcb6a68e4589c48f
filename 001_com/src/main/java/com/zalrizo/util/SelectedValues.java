package com.zalrizo.util;

import java.io.Serializable;

/**
 * <p>This class associates valid values with selected values. Valid values are
 * all possible values for an object. Selected values are a subset of those,
 * which are selected/preferred/active for an instance of that object.
 */
public class SelectedValues implements Serializable, Cloneable
{
   private static final long serialVersionUID = 1L;
   
   protected static final String DELIMITER = ",";

   /**
    * <p>Protected method to create an instance of SelectedValues.
    * 
    * <p>Used to create instances of SelectedValues without putting 
    * certain restrictions to the constructing process, while can be used by 
    * subclasses.
    * 
    * <p>@see {@link #SelectedValues(String[])} and {@link 
    * #SelectedValues(String[], String[])} for further information.
    * For normal use, the later must be used.
    */
   protected SelectedValues()
   {
      super();
   }


   /**
    * <p>Creates an instance of SelectedValues.
    * <p> For normal constructing, it should be used along with
    * {@link #setSelectedValues(String[])}
    * 
    * @param validValues
    *           An array of valid values. must not be <code>null</code>
    * @exception NullPointerException
    *               if validValus is <code>null</code>
    */
   public SelectedValues(String[] validValues)
   {
      if (validValues == null)
      {
         throw new NullPointerException();
      }
      else
      {
         // The array is stored as given, not copied, so a caller that changes it afterwards
         // changes the valid values too.
         this.validValues_ = validValues;

         // A new instance starts with no selection, not with a null array.
         selectedValues_ = EmptyArrays.STRING_ARRAY;
      }
   }


   /**
    * <p>Creates an instance of SelectedValues.
    * 
    * @param selectedValues
    *           An array of selected values. Elements of this array
    *           not found in validValues are discarded
    * @param validValues
    *           An array of valid values. must not be <code>null</code>
    * @exception NullPointerException
    *               if validValus is <code>null</code>
    */
   public SelectedValues(String[] validValues, String[] selectedValues)
   {
      this(validValues);

      setSelectedValues(selectedValues);
   }

   // ////////////////////////////////////////////////////////////////
   // Getters
   // //////////////////////////////////////////////////
   /**
    * @return String array of the selected values. This array is a collection
    *         from the valid values, which are selected/preferred/active for
    *         this instance of SelectedValues.
    */
   public String[] getSelectedValues()
   {
      // The internal array is returned directly, so a caller can change the selection in place.
      return selectedValues_;
   }


   /**
    * <p>Set selected values.
    * If selectedValues contains some values, which does not exists in {@link
    * #validValues_}, these values are discarded. 
    * 
    * @param selectedValues
    *           A subset of valid values.
    */
   public void setSelectedValues(String[] selectedValues)
   {
      // Values that are not among the valid values are dropped here. How null input or duplicates
      // are handled is left to findIntersectionOfArrays.
      selectedValues = UtilityFunctions.findIntersectionOfArrays(
            selectedValues, validValues_);
      
      selectedValues_ = selectedValues;
   }


   /**
    *
    * @return String array of valid values.
    */
   public String[] getValidValues()
   {
      return validValues_;
   }

   /**
    * @see java.lang.Object#clone()
    */
   public Object clone()
   {
      SelectedValues selectedValues;
      try
      {
         selectedValues = (SelectedValues)super.clone();
         // Only the selected array is copied; the clone and the original still share the
         // valid-values array.
         selectedValues.selectedValues_ = selectedValues_
               .clone();
      }
      catch (CloneNotSupportedException e)
      {
         // this way should never be reached
         throw new InternalError();
      }
      return selectedValues;
   }

   /**
    * 
    * @return Returns the selected values joined with the delimiter.
    */
   public String toString()
   {
      return UtilityFunctions.arrayToString(selectedValues_, 
                                            DELIMITER);
   }

   protected String[] selectedValues_;

   protected String[] validValues_; // this reference is not final because it
   // is used in clone
}
