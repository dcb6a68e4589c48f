/*
 * Creates last consumed message id persisters from a short specification string, through one
 * shared factory instance that can be swapped. Known keywords map to built-in persister classes,
 * and any other string is instantiated as a class name.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.util.UtilityFunctions;

public class ELTLastConsumedMessageIdPersisterFactory
{
  public static final String IMPL_SPEC_FILE = "file";
  public static final String IMPL_SPEC_XML = "xml";
  public static final String IMPL_SPEC_JDBC = "jdbc";
  public static final String IMPL_SPEC_IN_MEMORY = "inmem";



  public static ELTLastConsumedMessageIdPersisterFactory getInstance()
  {
    return instance;
  }




  /**
   * Replaces the shared factory and returns the previous one, so a caller can restore it later.
   */
  public static ELTLastConsumedMessageIdPersisterFactory setInstance(
    ELTLastConsumedMessageIdPersisterFactory newInstance)
  {
    ELTLastConsumedMessageIdPersisterFactory oldInstance = instance;
    instance = newInstance;
    return oldInstance;
  }




  public IELTLastConsumedMessageIdPersister createPersister(String implSpec)
  {
    IELTLastConsumedMessageIdPersister idPersister = null;

    if ((null == implSpec) || (implSpec.length() < 1))
    {
      throw new IllegalArgumentException("Implementation specification cannot be empty.");
    }

    // Keywords match exactly and case-sensitively. The returned persister has not had initialize
    // called on it.
    if ((implSpec.equals(IMPL_SPEC_FILE)) || (implSpec.equals(IMPL_SPEC_XML)))
    {
      // The xml specification also uses the file persister.
      idPersister = new ELTFileLastConsumedMessageIdPersister();
    }
    else if (implSpec.equals(IMPL_SPEC_JDBC))
    {
      idPersister = new ELTJdbcLastConsumedMessageIdPersister();
    }
    else if (implSpec.equals(IMPL_SPEC_IN_MEMORY))
    {
      idPersister = new ELTInMemoryLastConsumedMessageIdPersister();
    }
    else
    {
      // Any other spec is taken as a class name, and the cast throws ClassCastException if that
      // class is not a persister.
      IELTLastConsumedMessageIdPersister temp = (IELTLastConsumedMessageIdPersister)
        UtilityFunctions.instantiateObject(implSpec);
      idPersister = temp;
    }

    return idPersister;
  }




  private static ELTLastConsumedMessageIdPersisterFactory instance
    = new ELTLastConsumedMessageIdPersisterFactory();


}
