/*
 * Holds one in-memory XML document of alias categories, each an AliasCategory element with a name
 * attribute that holds Alias elements, reached through a lazily built default instance.
 * getInstance creates that instance and calls initialize. initialize loads aliases.xml from the
 * user profile, or starts from an empty AliasCategoryList root when the file is absent or fails to
 * load. Lookups and edits work on that same aliasesData document, and changes stay in memory until
 * saveAliases writes the whole document back.
 */
package com.zalrizo.util;

import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AliasesManager
{
    private final static String aliasesFileName = "aliases.xml";   // name of the aliases file in the user profile
    protected static AliasesManager Instance_ = null;              // Default instance of this manager used throughout the system

    private XMLData aliasesData;

    protected AliasesManager()
    {
    }

    static public AliasesManager getInstance()
    {
        if (Instance_ == null) // not thread safe
        {
            Instance_ = new AliasesManager();
            // initialize runs before the instance is returned and always leaves aliasesData set,
            // either loaded or a fresh empty root, so callers of getInstance never see it unset.
            Instance_.initialize();
        }

        return Instance_;
    } // getInstance

    //****************************************************************************
    // ======================= Public methods section ===========================
    //****************************************************************************
    public XMLData getAliasCategoryData(String aliasCategoryName)
    {
        // Finds the AliasCategory child whose name attribute equals the argument. The callers in
        // this class treat a null result as no such category.
        return aliasesData.getDocumentPart(new XMLDataPathElement("AliasCategory", "name", aliasCategoryName));
    }
    
    public void setAliasCategoryData(XMLData aliasCategoryData)
    {
        // If the name lookup yields null the call does nothing, since there is no name to match an
        // existing category by.
        String categoryName = aliasCategoryData.getAttributeStringValue("name", null);
        if(categoryName != null)  {
            HashMap attribs = new HashMap();
            attribs.put("name", categoryName);
            // Any category with the same name is removed before the given data is added, so a call
            // replaces that category rather than adding a second one beside it.
            aliasesData.removeChildNode("AliasCategory", attribs);
            aliasesData.addData(aliasCategoryData);
        }
    }
    
    public XMLData getNewAliasCategoryData(String aliasCategoryName)
    {
        XMLData newCategory = new XMLData();
        XMLData existingCategory;
        if((existingCategory = getAliasCategoryData(aliasCategoryName)) != null)  return existingCategory;
        
        Node top = aliasesData.getDocumentRoot();
        Element newCatElem = aliasesData.createNewElement("AliasCategory");
        XMLData.setAttributeValueImpl(newCatElem, "name", aliasCategoryName);
        top.appendChild(newCatElem);
        // Looked up again after appending, so the returned XMLData is the element that now sits in
        // the document, not the bare element just created.
        newCategory = getAliasCategoryData(aliasCategoryName);
        return newCategory;
    }

    public XMLData getAliasData(String aliasCategoryName, String aliasName)
    {
        XMLData aliasData = null;
        // Two-step lookup: first the category by name, then the Alias with the given name inside
        // it. A missing category yields null without searching further.
        XMLData aliasCategory = aliasesData.getDocumentPart(new XMLDataPathElement("AliasCategory", "name", aliasCategoryName));
        if(aliasCategory != null)  {
            aliasData = aliasCategory.getDocumentPart(new XMLDataPathElement("Alias", "name", aliasName));
        }
        return aliasData;
    }


    /**
     * Save configuration data file.
     */
    public void saveAliases()
    {
        if (aliasesData != null) {
            String path = SecurityUtilities.getResourceNameForUserAndProcess("", aliasesFileName);
            try {
                ResourceLoader.getInstance().saveResource(path, aliasesData.getDirectoryValue());
            } catch (Exception e) {
                // Failures are only logged, so the caller gets no error and the in-memory data is
                // kept as it was.
                GlobalSystem.getLogFacility().error().write("Can't write " + path);
            }
        }
    } // saveAliases


    //****************************************************************************
    // ====================== Protected methods section ==========================
    //****************************************************************************

    protected void initialize()
    {
        // Resource first.
        String resource = SecurityUtilities.findResourceForProcessInUserProfile("", aliasesFileName);
        aliasesData = null;
        if (resource != null) {
            aliasesData = loadAliases(resource);
        }
        
        // Reached both when no file was found and when loadAliases returned null after a read or
        // parse error.
        if (aliasesData == null) {
            GlobalSystem.getLogFacility().debug().write("Aliases initialized by default!");
            aliasesData = new XMLData();
            Element top = aliasesData.createNewElement("AliasCategoryList");
            aliasesData.setDocumentRoot(top);
        }
    }


    //****************************************************************************
    // ======================== Private methods section ==========================
    //****************************************************************************

    private XMLData loadAliases(String resource)
    {
        try {
            // Any exception while reading or parsing is caught below and turned into null, which
            // makes initialize fall back to an empty document.
            XMLData aliasesData = XMLData.valueOfUrlWithException(resource);
            GlobalSystem.getLogFacility().debug().write("Aliases initialized with " + resource);
            return aliasesData;
        } catch (Exception e) {
            GlobalSystem.getLogFacility().warning().write("Exception thrown for initializing aliases with " + resource + "; " + e.getMessage());
            return null;
        }
    } // loadAliases
}
