/*
 * Compares two messages metadata XML trees and returns the part of the second tree that the first
 * does not match, or null when every element of the second finds an equal counterpart. compare
 * checks root tag names, then compareAttrs checks the attributes relevant to that tag, then
 * compareChildren recurses through compare for each child. At the Messages level, unmatched
 * children are gathered into a new root; at every deeper level, the first difference returns the
 * whole element. An instance caches the result of getAddedInformation until setArguments replaces
 * the inputs.
 */
package com.zalrizo.eltrader.message.xml;

import com.zalrizo.util.xml.XMLData;

import java.util.List;

public class ELTMessagesMetaDataComparator
{
    public ELTMessagesMetaDataComparator(XMLData arg1,XMLData arg2)
    {
        arg1_ = arg1;
        arg2_ = arg2;
    }
    
    /**
     * Builds a one-off comparator; the second argument is the one whose additions are returned.
     */
    public static XMLData getAddedInformation(XMLData arg1,XMLData arg2)
    {
        ELTMessagesMetaDataComparator comparator = new ELTMessagesMetaDataComparator(arg1,arg2);
        return comparator.getAddedInformation();
    }
    /**
     * Passes the second string's data first, so the result holds what the first string has that
     * the second lacks. That is Message Y, whose Side field has no requiredFlag and so defaults to
     * optional against the second's required. Message 1 matches and is left out.
     */
    public static void main(String[] par)
    {
        String str1 = "<?xml version='1.0'?><Messages><Message type = 'Y' name = 'Order Status Request'><Field   name = 'Side'  /><Field   name = 'Qty'  requiredFlag = 'optional'/></Message><Message type ='1' name = 'q'><Field   name = 'Qty'  requiredFlag = 'optional'/></Message></Messages>";
        String str2 = "<?xml version='1.0'?><Messages><Message type = 'Y' name = 'Order Status Request'><Field   name = 'Side'  requiredFlag = 'required'/><Field   name = 'Qty'  requiredFlag = 'optional'/></Message><Message type ='1' name = 'q'><Field   name = 'Qty'  requiredFlag = 'optional'/></Message></Messages>";
        XMLData arg2 = XMLData.valueOf(str2);
        XMLData arg1 = XMLData.valueOf(str1);
        XMLData result = ELTMessagesMetaDataComparator.getAddedInformation(arg2,arg1);
        if (result != null)    
            System.out.println(result.stringValue(true));
        System.exit(1);
    }

    
    public void setArguments(XMLData arg1,XMLData arg2)
    {
        arg1_ = arg1;
        arg2_ = arg2;
        addedInfo_ = null;
    }
    
    public XMLData getAddedInformation()
    {
        // A null result is not stored as a cached answer, so when the trees are equal every call
        // compares again; a null argument also yields null.
        if (addedInfo_ == null)
        {
            if ((arg1_ != null) && (arg2_ != null))
            {
                addedInfo_ = compare(arg1_,arg2_);
            }
        }
        return addedInfo_;
    }
    
    /**
     * Each known tag compares its own attribute list with defaults, so an absent attribute equals
     * its default; for example, a Field without requiredFlag equals one with
     * requiredFlag='optional'. Tags not listed, such as Messages, return null and leave the
     * decision to the children.
     */
    protected XMLData compareAttrs(XMLData arg1,XMLData arg2)
    {
        XMLData result = null;
        String tagName = arg1.getDocumentRoot().getNodeName();
        if ("Field".equals(tagName))
        {
            String name1 = arg1.getAttributeStringValue("name","");
            String name2 = arg2.getAttributeStringValue("name","");
            if (name1.equals(name2))
            {
                // Fields compare name, requiredFlag, encryptedFlag and condition in turn, and the
                // first mismatch returns arg2.
                String requiredFlag1 = arg1.getAttributeStringValue("requiredFlag","optional");
                String requiredFlag2 = arg2.getAttributeStringValue("requiredFlag","optional");
                if (requiredFlag1.equals(requiredFlag2))
                {
                    String encryptedFlag1 = arg1.getAttributeStringValue("encryptedFlag","none");
                    String encryptedFlag2 = arg2.getAttributeStringValue("encryptedFlag","none");
                    if (encryptedFlag1.equals(encryptedFlag2))
                    {
			 String condition1 = arg1.getAttributeStringValue("condition","");
                         String condition2 = arg2.getAttributeStringValue("condition","");
			 if (condition1.equals(condition2))
			 {
                         }else
			{
				result = arg2;
			}

                    }
                    else
                    {
                        result = arg2;
                    }
                }
                else
                {
                    result = arg2;
                }
            }
            else
            {
                result = arg2;
            }
        }
        else
        if ("Message".equals(tagName))
        {
            String name1 = arg1.getAttributeStringValue("name","");
            String name2 = arg2.getAttributeStringValue("name","");
            if (name1.equals(name2))
            {
                String messageType1 = arg1.getAttributeStringValue("type","");
                String messageType2 = arg2.getAttributeStringValue("type","");
                if (messageType1.equals(messageType2))
                {
                    // Messages compare name, type and the class attribute in turn.
                    String fields1 = arg1.getAttributeStringValue("class","");
                    String fields2 = arg2.getAttributeStringValue("class","");
                    if (fields1.equals(fields2))
                    {
                        
                    }
                    else
                    {
                        result = arg2;
                    }
                }
                else
                {
                    result = arg2;
                }
            }
            else
            {
                result = arg2;
            }
        }
        else
        if ("Group".equals(tagName))
        {
            String name1 = arg1.getAttributeStringValue("name","");
            String name2 = arg2.getAttributeStringValue("name","");
            if (name1.equals(name2))
            {
                
            }
            else
            {
                result = arg2;
            }
        }
        else
        if ("DefaultField".equals(tagName))
        {
            String name1 = arg1.getAttributeStringValue("name","");
            String name2 = arg2.getAttributeStringValue("name","");
            if (name1.equals(name2))
            {
                String value1 = arg1.getAttributeStringValue("value","");
                String value2 = arg2.getAttributeStringValue("value","");
                if (value1.equals(value2))
                {
                    
                }
                else
                {
                    result = arg2;
                }
            }
            else
            {
                result = arg2;
            }
        }
        return result;
    }
    
    /**
     * For each child of arg2, searches arg1's remaining children for one that compares equal and
     * removes it on a match. Each child of arg1 can therefore satisfy only one child of arg2, so
     * duplicates need duplicates.
     */
    protected XMLData compareChildren(XMLData arg1,XMLData arg2)
    {
        XMLData result = null;
        List field1Child = arg1.getChildElementsAsArrayList();
        List field2Child = arg2.getChildElementsAsArrayList();
        boolean findChild = false;
        XMLData field1 = null;
        for (int i = 0;i < field2Child.size();i++)
        {
            XMLData field2 = (XMLData)field2Child.get(i);
            for (int j = 0;j < field1Child.size();j++)
            {
                field1 = (XMLData)field1Child.get(j);
                XMLData tempResult = compare(field1,field2);
                if (tempResult == null)
                {
                    findChild = true;
                    break;
                }
            }
            if (!findChild)
            {
                String docTag = arg2.getDocumentRoot().getNodeName();
                // Below the Messages root, one unmatched child makes the whole arg2 the result and
                // ends the loop.
                if (!docTag.equals("Messages"))
                {
                    result = arg2;
                    break;
                }
                else
                {
                    if (result == null)
                    {
                        // Created on the first unmatched message as an empty root with arg1's tag,
                        // DTD id and attributes; every unmatched message of arg2 is then added to
                        // it. The tags are equal because compare calls this only after matching
                        // them.
                        result = new XMLData(arg1.createNewElement(arg1.getDocumentRoot().getNodeName()));
                        result = result.cloneUsingCustomSystemDtdID(arg1.getSystemDtdID());
                        result.copyAttributes(arg1);
                    }
                    result.addData(field2);
                }
            }
            else
            {
                // Removing the match stops later children of arg2 from reusing it, and findChild
                // is reset for the next child.
                field1Child.remove(field1);
                findChild = false;
            }
        }
        return result;
    }
    
    protected XMLData compare(XMLData arg1,XMLData arg2)
    {
        XMLData result = null;
        String tag1 = arg1.getDocumentRoot().getNodeName();
        String tag2 = arg2.getDocumentRoot().getNodeName();
        if (tag1.equals(tag2))
        {
            if (result == null)
            {
                result = compareAttrs(arg1,arg2);
                if (result == null)
                {
                    // Messages with a different number of children differ outright; for example,
                    // with two fields against three, the whole arg2 message is returned without
                    // checking the children.
                    if (("Message".equals(tag1)) && ("Message".equals(tag2)))
                    {
                        List field1Child = arg1.getChildElementsAsArrayList();
                        List field2Child = arg2.getChildElementsAsArrayList();
                        int size1 = field1Child.size();
                        int size2 = field2Child.size();
                        if (size1 != size2)
                        {
                            result = arg2;
                        }
                        else
                        {
                            result = compareChildren(arg1,arg2);
                        }
                    }
                    else
                    {
                        result = compareChildren(arg1,arg2);
                    }
                }
            }
        }
        else
        {
            // A different tag means arg2 counts as entirely added.
            result = arg2;
        }
        return result;
    }
    
    //data member
    protected XMLData arg1_ = null;
    protected XMLData arg2_ = null;
    protected XMLData addedInfo_ = null;
    protected XMLData deletedInfo_ = null;
    protected static int tab = 0;
}
