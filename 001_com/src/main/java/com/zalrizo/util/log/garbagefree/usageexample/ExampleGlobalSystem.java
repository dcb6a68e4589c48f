package com.zalrizo.util.log.garbagefree.usageexample;

import com.zalrizo.util.log.garbagefree.GFLogFacilityManager;

/* This class holds static initialization that must run only once
* (you do not want to call methods like initialize() multiple times).
*
* Class loading guarantees that.
 */

class ExampleGlobalSystem {
    static {
        GFLogFacilityManager.initialize("props.txt");
    }
    /**
     * Calling this empty method forces the class to load, which runs the static initializer
     * exactly once per class loader.
     */
    public static void get() {
        // stubbed for preload
    }
}
