package com.zalrizo.recorddata;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;

/**
 * A test assigner for unnamed providers, assigning all names depending on the first letter of the name.
 * This assigner doesn't make any assumptions on the content being available from the providers.
 * <br>
 * The assigner is created with an ID (which can be specified in the config or is generated automatically)
 * and maintains a seed. All records previously bound to a provider can be then 
 * re-bound to another provider by switching the seed.
 * <br>
 * Assignment happens by "spreading" the provider array proportionally across the letters of the alphabet.
 * Names not starting with a letter go to the provider at index #0; if it's the only provider
 * then all subscription requests are passed there.
 * 
 */
public class RDDummyTestProviderAssigner implements IRDProviderAssigner {

    /** The attribute of the config containing instance ID. Optional */
    private final static String instanceIdAttribute = "instanceId";

    /** The attribute of the config indicating whether the assigner should print binding summary as it works */
    private final static String debugAttribute = "debug";
    
    /**
     * The mapping covers only the range 'A'..'Z'; any other character after uppercasing maps to
     * index 0.
     */
    private final static char firstLetter = 'A';
    private final static char lastLetter = 'Z';
    /**
     * Used as the divisor: 26 letters minus one, so 'Z' reaches the top of the range. For example,
     * with 3 providers (divisor 2), 'Z' gives (25*2+12)/25 = 2.
     */
    private final static int letterCount = 25;
    /**
     * Offset of about half a letter added before the division, so that the letters
     * are spread more evenly across the providers.
     */
    private final static int seedOffset = 12;

    /** This provider assigner's providers. Initialized along with the config */
    private RDProvider[] providers;
    
    /** 
     * Map of record names with RDProvider objects associated with them,
     * Similar to the one kept by Provider Manager.
     */
    private HashMap<String, RDProvider> providerByRecordName;

    /** Instance ID of this object */
    private String instanceId;

    /** Seed shifting the binding of letters to providers */
    private volatile int seed;

    /** Whether print mode is enabled */
    private volatile boolean debug = false;
    
    /** All assigner instances which exist. Accessible statically. */
    private static HashMap<String, RDDummyTestProviderAssigner> instancesById = new HashMap<String, RDDummyTestProviderAssigner>();
    

    // --------- IRDProviderAssigner interface implementation ----------

    public void initialize(String configName, XMLData cfgData, RDProvider[] providers)
    {
        // With no configuration the ID stays null and a generated one is assigned below.
        instanceId = cfgData == null? null : cfgData.getAttributeStringValue(instanceIdAttribute, null);
        // Keeps the current flag when the configuration is absent or does not set it.
        debug = cfgData == null? debug : cfgData.getAttributeBooleanValue(debugAttribute, debug);
        this.providers = providers;
        providerByRecordName = new HashMap<String, RDProvider>();

        // The static registry is shared across all instances, so sizing it, choosing an ID and
        // registering must happen under the class lock.
        synchronized(RDDummyTestProviderAssigner.class) {
            // Generate the seed as a start case
            seed = instancesById.size();
            
            // Generate an ID if the config didn't supply one or it wasn't unique
            if (instanceId == null) instanceId = "Assigner_" + Long.toString(seed);
            // Appends "_x" until the ID is free, so an explicit ID that is already taken never
            // replaces an existing instance.
            for (RDDummyTestProviderAssigner a = instancesById.get(instanceId); a != null; a = instancesById.get(instanceId))
                instanceId += "_x";
            instancesById.put(instanceId, this);
        }
        
        // Writing the dump calls toString, which reads providers[0]; this relies on at least one
        // provider being present.
        GlobalSystem.getLogFacility().debug().write(
                "Initialized provider assigner with ID '" + instanceId + "', initial seed = " + seed);

        // Dump the assigner info
        GlobalSystem.getLogFacility().debug().write(2, this);
    }
    

    /**
     * The first positive answer binds the name to that provider; later calls compare against that
     * binding and ignore the letter mapping.
     */
    public boolean isNameForProvider(String recordName, RDProvider provider)
    {
    	// Guards providerByRecordName, which applySeed and onRecordUnsubscribed also change under
    	// the same monitor.
    	synchronized(this) {
    		boolean result;
    		RDProvider previousProvider = providerByRecordName.get(recordName);
    		
    		if (previousProvider != null) {
    			// Already assigned
    			result = (previousProvider == provider);
    			if (debug) GlobalSystem.getLogFacility().debug().write(instanceId, 
    					"Record '" + recordName + "' is " + (result? "" : "NOT ") + "for provider " + provider.getName());
    			return result;
    		}
    			
    		// Otherwise determine result and add the object to cache
    		result = (indexForChar(recordName.charAt(0)) == indexOfProvider(provider));
    		// Only positive answers are cached, so a name can be checked against each provider
    		// until one claims it.
    		if (result) providerByRecordName.put(recordName, provider);
    		if (debug) GlobalSystem.getLogFacility().debug().write(instanceId, 
    				"Record '" + recordName + "' is " + (result? "" : "NOT ") + "for provider " + provider.getName());
    		return result;
    	}
    }

    /**
     * Returns whether a binding existed; after removal the next query maps the name again using
     * the current seed.
     */
    public synchronized boolean onRecordUnsubscribed(String recordName)
    {
    	return providerByRecordName.remove(recordName) != null;
    }

    public String[] getProvidersForRecordName(String recName)
    {
    	// An empty list of providers should be interpreted as "unknown"
        return EmptyArrays.STRING_ARRAY;
    }

    /**
     * No reloadable state is kept.
     */
    public void reloadConfig(String configName)
    {
    }

    
    /**
     * Sets the debug print mode of an assigner with a particular ID.
     * 
     * @param assignerId identifies the assigner instance
     * @param debugMode the new value of the flag
     */
    public static void setDebug(String assignerId, boolean debugMode) {
        RDDummyTestProviderAssigner assigner = findAssigner(assignerId);
        if (assigner != null) assigner.debug = debugMode;
    }
    
    
    /**
     * Prints binding table for a particular assigner
     * @param assignerId identifies assigner instance
     */
    public static void print(String assignerId) {
        // If the ID is unknown, the string "null" is logged after findAssigner has listed the
        // known IDs.
        RDDummyTestProviderAssigner assigner = findAssigner(assignerId);
        GlobalSystem.getLogFacility().debug().write("Assigner for " + assignerId + ": " + assigner);
    }
        

    /**
     * Switches the assigner with a particular ID to a particular seed.
     * 
     * @param assignerId identifies the assigner instance
     * @param newSeed the new seed value
     */
    public static void switchSeed(String assignerId, int newSeed) {
        RDDummyTestProviderAssigner assigner = findAssigner(assignerId);
        if (assigner != null) {
            assigner.applySeed(newSeed);
            GlobalSystem.getLogFacility().debug().write("New seed applied. Resulting assigner: " + assigner);
        }
    }
    
    
    /**
     * Switches the assigner with a particular ID to the next seed.
     * 
     * @param assignerId identifies the assigner instance
     */
    public static void switchSeed(String assignerId) {
        RDDummyTestProviderAssigner assigner = findAssigner(assignerId);
        if (assigner != null) {
            // The seed is read outside the lock, so two switches running at once can both apply
            // the same value.
            assigner.applySeed(assigner.seed + 1);
            GlobalSystem.getLogFacility().debug().write("New seed applied. Resulting assigner: " + assigner);
        }
    }
    
    
    /**
     * Applies new seed to assigner. Just sets the seed ad drops all bindings. 
     * @param newSeed new seed value
     */
    private synchronized void applySeed(int newSeed) {
    	// Bindings are dropped so that later queries rebind names under the new seed.
    	this.seed = newSeed;
    	providerByRecordName.clear();
    }
    
    
    /**
     * Finds a particular assigner in the "database".
     * 
     * @param assignerId an ID of an assigner
     * @return an instance with certain ID, or {@code null} if the assigner is not found
     */
    private static RDDummyTestProviderAssigner findAssigner(String assignerId) {
        RDDummyTestProviderAssigner assigner;
        String availableIds = null;
        // Only the lookup runs under the class lock; logging happens outside it.
        synchronized(RDDummyTestProviderAssigner.class) {
            assigner = instancesById.get(assignerId);
            if (assigner == null) availableIds = instancesById.keySet().toString();
        }
        if (assigner == null) GlobalSystem.getLogFacility().debug().write(
                "No test assigner with ID '" + assignerId + "' exist. Available IDs: " + availableIds);
        return assigner;
    }
    

    /**
     * Describes the letter ranges bound to each provider. Use this only for dumping the assigner state.
     */
    public synchronized String toString() {
        StringBuilder builder = new StringBuilder("Provider assigner[Id=");
        builder.append(instanceId).append(", ");
        
        // Groups consecutive letters that map to the same provider index and prints each group as
        // a range.
        char currentChar = firstLetter;
        int currentIndex = indexForChar(currentChar);
        char nextChar = firstLetter;
        int nextIndex = indexForChar(nextChar);
        
        while (currentChar <= lastLetter) {
            // Advances nextChar until the index changes or 'Z' is reached.
            while (currentIndex == nextIndex && nextChar < lastLetter) {
                nextChar++;
                nextIndex = indexForChar(nextChar);
            }
            // When the scan reaches 'Z', nextChar moves one past it so the range includes 'Z' and
            // the outer loop stops. If 'Z' starts a new index of its own, that last range is
            // reported under the previous provider.
            if (nextChar == lastLetter)
                nextChar++;
            builder.append('[').append(currentChar).append('-').append((char)(nextChar - 1)).append("] => ").append(providers[currentIndex].getName()).append(", ");
            currentChar = nextChar;
            currentIndex = nextIndex;
        }
        
        // Names that do not start with a letter always go to index 0.
        builder.append("Others => ").append(providers[0].getName());
        
        builder.append(']');
        return builder.toString();
    }
    

    /**
     * Determines the index of a provider in the array.
     * 
     * @param provider the provider to find
     * @return the index, or <code>-1</code> if the entry is not found
     */
    private int indexOfProvider(RDProvider provider) {
        for (int i = 0; i < providers.length; i++)
            if (provider == providers[i]) return i;
        return -1;
    }
    
    
    /**
     * Binds a character (uppercased) to a provider's index. Please note
     * that this method turns all non-alphabetical characters to 0 i.e.
     * assigns them to the misc provider, if it exist.
     * 
     * @param c a character to bind. Case insensitive.
     * @return an index of a provider between 0 and {@code providers.length}
     * @see #letterCount
     */
    private int indexForChar(char c) {
        // With one provider the divisor is 0; returning early avoids a division by zero and sends
        // everything to index 0.
        int divisor = providers.length - 1;
        if (divisor == 0) return 0;
        c = Character.toUpperCase(c);
        if (c < firstLetter || c > lastLetter) return 0;

        // Scales the letter position into 0..divisor, then rotates by seed modulo the provider
        // count. With 3 providers and seed 0: 'A' gives 12/25 = 0, 'M' gives (24+12)/25 = 1, 'Z'
        // gives 2. A negative seed could produce a negative index.
        return (((c - firstLetter) * divisor + seedOffset) / letterCount + seed) % (divisor + 1) ;
    }
    

}
