package com.zalrizo.util.metadata;

import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

/** General interface for objects loading information on fields of arbitrary data entities
 *  and supplying loaded 
 *   <code>IMetaData</code> objects representing this
 *  information.
 *  @see IMetaData
 */
public interface IMetaDataLoader {

  /** Returns type of created <code>IMetaData</code> objects.
   * @return type identifier string describing type of supplied metadata objects.
   */
  public String getType();

  /** Returns class of metadata objects supplied by this loader.
   * @return metadata class
   */
  public Class getMetaDataClass();

  /** Creates new instance of <code>IMetaData</code> object based on given 
   * objects describing fields of its entities
   * @param config holds any information to be used by loader to configure
   * created metadata object
   * @param identifier identifier of metadata object
   * @return meta-information object supplied by this loader
   * @throws XMLException if metadata object can't be created.
   * @see IMetaData
   */
  public IMetaData load(XMLData config, Object identifier) throws XMLException;
}
