/*
 * Keeps a two-way mapping between IR user names and provider user names, filled from an XML user
 * config file through load or directly through addUserMappingItem. Each pair is written by
 * putMapping into both maps, and every read and write locks on irToProviderUser so the two maps
 * change together. Lookups from IR to provider fall back to the IR name itself, while lookups from
 * provider to IR return every IR user mapped to that provider user.
 */
package com.zalrizo.recorddata;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Users mapping between IR and provider users.
 */
public class RDUserMapping {   

	private static final String providerUserAttribute = "prUser";
	private static final String irUserAttribute = "irUser";
    private static final String userConfigSection = "UserConfig";
	private static final String usersSection = "Users";
	private static final String userElement = "User";
	
	private Map<String, String> irToProviderUser = new HashMap<String, String>();
	private Map<String, List<String>> providerToIrUsers = new HashMap<String, List<String>>();
    private static final Object wildcardUser = "*";
	
	/**
	 * Returns true only when at least one User element was read; a null file name, a missing Users
	 * part or a Users part with no User elements gives false. A User element lacking either
	 * attribute stops loading with BadConfigFileException, and the elements before it stay mapped.
	 */
	public boolean load(String fileName) throws BadConfigFileException {		
		boolean result = false;
		
	    if (fileName != null) {
	        XMLData userConfigXML = new XMLData (fileName);
	    	XMLData userConfig = userConfigXML.getDocumentPart(userConfigSection);	    	
	        if (userConfig == null)
	            throw new BadConfigFileException("'"+userConfigSection+"' section was not found in '"+fileName+"'");
	  
	        if (userConfig != null) {
	        	// The Users part is looked up on the whole document, not inside the UserConfig
	        	// part.
	        	XMLData users = userConfigXML.getDocumentPart(usersSection);
	        	if (users != null) {
            		ISizedIterator it = users.getDocumentPartsByTagName(userElement);
            		while(it.hasNext()) {
            			XMLData usr = (XMLData)it.next();
            			String irUser = usr.getAttributeStringValue(irUserAttribute, null);
            			if (irUser == null)
            				throw new BadConfigFileException("Attribute '"+irUserAttribute+"' is not found in '"+usr+"'");

                        String providerUser = usr.getAttributeStringValue(providerUserAttribute, null);
                        if (providerUser == null)
            				throw new BadConfigFileException("Attribute '"+providerUserAttribute+"' is not found in '"+usr+"'");
                        
                        addUserMappingItem(irUser, providerUser);
                        result = true;
            		}
	        	}
	        }
	    }
	    return result;
	}
	
	public void addUserMappingItem (String irUser, String providerUser) {
		synchronized(irToProviderUser) {
			
            // A wildcard IR user maps every user the security system lists at this moment to the
            // provider user, skipping users already mapped, so pairs earlier in the file win over
            // the wildcard while later explicit pairs replace it.
            if (wildcardUser.equals(irUser)) {
				// add mapping for all users
                try {
                    for (String usr : SecuritySystem.getInstance().getAdminAssistant().getUsers(GlobalSystem.getUserTicket())) {
                        // do not override existing mapping
                        if (!irToProviderUser.containsKey(usr))
                            putMapping(usr, providerUser);
					}
                } catch (SecurityAssistantException e) {
                    // When users cannot be listed the wildcard pair is only logged and dropped,
                    // and loading goes on with the next element.
                    GlobalSystem.getLogFacility().warning().write("Unable to process wilcard user mapping", e);
                }				
				
			} else {				
				putMapping(irUser, providerUser);
			}
		}		
	}
	
	/**
	 * Returns a new array on each call; an unknown provider user gives an empty array and a
	 * warning.
	 */
	public String[] getIRUsers (String providerUser) {
		String[] result;
		synchronized(irToProviderUser) {
			List<String> users = providerToIrUsers.get(providerUser);
			if (users != null)
				result = users.toArray(new String[users.size()]);
			else {
				GlobalSystem.getLogFacility().warning().write("Provider user '"+providerUser+"' is not present in user mapping.");
				result = EmptyArrays.STRING_ARRAY;
			}
		}
		return result;
	}
	
	public String getProviderUser (String irUser) {
		String result;
		synchronized(irToProviderUser) {
			String providerUser = irToProviderUser.get(irUser);
			if (providerUser == null)
				providerUser = irUser;
			result = providerUser;			
		}
		return result;
	}
	
	private void putMapping(String irUser, String providerUser) {
		irToProviderUser.put(irUser, providerUser);
		List<String> users = providerToIrUsers.get(providerUser);
		if (users == null) {
			users = new ArrayList<String>(10);
			providerToIrUsers.put(providerUser, users);
		}
		// Keeps each IR user at most once per provider list when the same pair is added again.
		if (!users.contains(irUser))
			users.add(irUser);
	}
}
