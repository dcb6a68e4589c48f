package com.zalrizo.eltrader.engine;

import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * Identifies the name of a specific engine's connection.
 * <p>Connection names may not be <code>null</code> BUT they may be zero-length, and therefore, we do
 * a more thorough validation on the actual length of the connection name.  Zero-length names
 * may be used to denote unset or unconfigured connection names.
 * 
 */
public final class ELTConnectionName implements IExternalizable, Comparable<ELTConnectionName>
{
  /**
   * Use this character as the default separation character.
   */
  public static final char DELIMITER = '-';

  /**
   *  Shared instance of the empty connection name.
   */
  public static final ELTConnectionName EMPTY_CONNECTION_NAME = new ELTConnectionName( "" );

  /**
   *  Use this static instance as a base to get empty arrays without new instantiation overhead.
   */
  public static final ELTConnectionName[] EMPTY_CONNECTION_NAME_ARRAY = new ELTConnectionName[0];

  /**
   * Value names used by Java serialization, which goes through readObject/writeObject below.
   */
  private static final long serialVersionUID = 9014682101251225046L;

  private String name;
  /**
   * Cached hash of name; it must be recomputed whenever name changes, as readExternal does.
   */
  private int hash;

  /**
   * For serialization only.
   */
  public ELTConnectionName()
  {
  }

  /**
   * Creates new connection name from plain name.
   * <p>Connection names may not be <code>null</code> BUT they may be zero-length.  Use
   * {@link #isSet() isSet()} to check for zero-length.
   * @param aName Set the connection name.
   */
  public ELTConnectionName( String aName )
  {
    this.name = aName;
    this.hash = calculateHash( name );
  }

  /**
   * Calculates hash value for completed name
   * @param aName User-provided connection name.
   * @return 0 for <code>null</code> names, hash value otherwise.
   */
  protected int calculateHash( String aName )
  {
    // hash = 0 if name == null.
    return ( aName == null ) ? 0 : aName.hashCode();
  }

  /**
   * @return Returns the name.
   */
  public final String getName()
  {
    return name;
  }

  /**
   * @return name of this object as presented by engine.
   * @see java.lang.Object#toString()
   */
  public final String toString()
  {
    return String.valueOf( name );
  }

  /**
   * @return hash value of this object.
   * @see java.lang.Object#hashCode()
   * @see #calculateHash(String)
   */
  public final int hashCode()
  {
    return hash;
  }

  /**
   * Determines whether the connection name is set.
   * @return <code>true</code> only if the connection name is non-<code>null</code> AND has a non-zero length, <code>false</code> otherwise.
   */
  public final boolean isSet()
  {
    // Both null and "" count as unset.
    return ( name!=null && name.length()>0 );
  }

  /**
   * Indicates whether some other object is "equal to" this one.
   *
   * @param last the reference object with which to compare.
   * @return <code>true</code> if this object is the same as the obj
   *         argument; <code>false</code>otherwise.
   */
  public final boolean equals( Object last )
  {
    // Compares against any object's toString, so an ELTConnectionName equals a String with the
    // same text. A null name compares as the text "null". This is not symmetric with
    // String.equals.
    return ( last != null && String.valueOf( this.name ).equals( last.toString() ) );
  }

  /**
   * Null names sort before all others, and non-null names compare ignoring case. So "ABC" and
   * "abc" compare equal here yet are unequal under equals.
   */
  public int compareTo( ELTConnectionName last )
  {
    String lastName = last.name;

    return ( this.name == null ) ? ( lastName == null ) ? 0 : -1 :   // this.name is null, last.name may be null
       ( lastName == null ) ? +1 : this.name.compareToIgnoreCase( lastName ); //  this.name != null, last.name may be null
  }

  public void writeExternal( ObjectOutput out ) throws IOException
  {
    UtilityFunctions.writeString( out, name );
  }

  public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
  {
    readExternal( in, new StringBuilder() );
  }

  public void readExternal( ObjectInput in, StringBuilder buf )
    throws IOException, ClassNotFoundException
  {
    name = UtilityFunctions.readString( in, buf );
    // Recomputes the cached hash because the no-arg constructor left it at 0.
    hash = calculateHash( name );
  }

  /**
   * Default serialization is routed through the externalizable form, so both paths share one wire
   * layout.
   */
  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
  {
    readExternal( in, new StringBuilder() );
  }

  private void writeObject( ObjectOutputStream out ) throws IOException
  {
    writeExternal( out );
  }
}
