package com.zalrizo.util;

/**
 * The script language
 */
public enum ScriptLanguage {
    
    /**
     * Represents the BeanShell script language
     */
    BEANSHELL ("BeanShell", ".bsh"), 
    
    /**
     * Represents the Groovy script language
     */
    GROOVY ("Groovy", ".groovy");

    private ScriptLanguage (String name, String extension) {
        this.name = name;
        this.extension = extension;
    }
    
    /**
     * Returns the script language name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Returns the script language extension
     */
    public String getExtenstion() {
        return extension;
    }
    
    /**
     * Returns the script language
     * 
     * @param script the script name or the script file name
     */
    public static ScriptLanguage getScriptLanguage (String script) throws IllegalArgumentException {
        // Only the Groovy name or extension is recognised; every other string, including the empty
        // one, maps to BeanShell. A null script throws NullPointerException.
        if (script.equalsIgnoreCase(GROOVY.name) || script.endsWith(GROOVY.extension)) {
            return GROOVY;
        } else {
            return BEANSHELL;
        }
    }
    
    private String name;
    private String extension;
}
