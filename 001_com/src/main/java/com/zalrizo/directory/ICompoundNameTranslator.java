package com.zalrizo.directory;

import javax.naming.CompoundName;

/**
 * Interface of the name translator. Name translators are intented to convert a 
 * CompoundName into the name understandable by the underlying storage.
 * 
 * Purpose of the translator is to be able to adjust JNDI names according to 
 * particular naming conventions required by the directory implementations
 * (e.g. LDAP).
 * 
 */
public interface ICompoundNameTranslator {

	/**
	 * Translate the given compound name into the name supplied to 
	 * "specific" directory. 
	 *
	 * @param name CompoundName to be converted
	 * @return CompoundName that is passed to "specific" directory
	 */
	CompoundName translate(CompoundName name);
	
	/**
	 * Translate the given compound name into the name supplied to 
	 * "specific" directory for folder. 
	 *
	 * @param name CompoundName to be converted
	 * @return CompoundName that is passed to "specific" directory
	 */
	CompoundName translateToFolderName(CompoundName name);

	/**
	 * Translate the given compound name into JNDI compound name. 
	 *
	 * @param folderName HDM compiund name (i.e. common HDM names for JNDI, LDAP, ...)
	 * @param outSeparator Separator of the returned name 
	 * @return CompoundName that is suitable for JNDI call
	 */
	CompoundName translateBack(CompoundName folderName, String outSeparator); 

}
