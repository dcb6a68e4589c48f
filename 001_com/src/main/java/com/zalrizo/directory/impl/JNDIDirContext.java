/*
 * Implements DirContext for a single leaf entry whose state is one case-insensitive attribute set.
 * Attributes can be read and changed only through the empty name, which checkSelf enforces; reads
 * hand back copies rather than the stored set. An environment Hashtable is kept and handed out as
 * a copy. Every operation that would name, bind, list, search or parse a child throws
 * OperationNotSupportedException, even when given the empty name.
 */
package com.zalrizo.directory.impl;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * A directory entry that JNDIDirectory binds for a resource: an object with no children whose only
 * attribute, "value", holds the resource as text. A directory service provider stores the
 * attributes of such a DirContext as the entry.
 */
public class JNDIDirContext implements DirContext {

    /**
     * This class changes the attribute set only inside modify, which holds this object's lock.
     */
    private final Attributes attributes;
    private final Hashtable<Object, Object> environment = new Hashtable<Object, Object>();

    public JNDIDirContext(String value) {
        // The third argument makes attribute ids case-insensitive, so asking for VALUE finds the
        // same attribute.
        attributes = new BasicAttributes("value", value, true);
    }

    /* --------- the entry's own attributes (the empty name) ----------------------------*/

    public Attributes getAttributes(Name name) throws NamingException {
        // The Name overloads pass on the name's string form, so they get the same empty-name check
        // as the String overloads.
        return getAttributes(name.toString());
    }

    public Attributes getAttributes(String name) throws NamingException {
        checkSelf(name);
        // Returns a clone rather than the stored set itself.
        return (Attributes) attributes.clone();
    }

    public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
        return getAttributes(name.toString(), attrIds);
    }

    public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
        checkSelf(name);
        // A null id array asks for every attribute, as the DirContext contract defines.
        if (attrIds == null)
            return getAttributes(name);

        // Ids with no attribute are skipped, so asking only for missing ids yields an empty set
        // rather than an error.
        Attributes result = new BasicAttributes(true);
        for (String attrId : attrIds) {
            Attribute attr = attributes.get(attrId);
            if (attr != null)
                result.put((Attribute) attr.clone());
        }
        return result;
    }

    public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException {
        modifyAttributes(name.toString(), modOp, attrs);
    }

    public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException {
        checkSelf(name);
        // Applies each attribute in attrs with the same operation, in enumeration order.
        NamingEnumeration<? extends Attribute> all = attrs.getAll();
        while (all.hasMore())
            modify(modOp, all.next());
    }

    public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
        modifyAttributes(name.toString(), mods);
    }

    public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
        checkSelf(name);
        // Applies the items one at a time in array order; if an item throws, the items before it
        // stay applied.
        for (ModificationItem mod : mods)
            modify(mod.getModificationOp(), mod.getAttribute());
    }

    /**
     * Runs under this object's lock, so two modifications cannot interleave on the attribute set.
     */
    private synchronized void modify(int modOp, Attribute attr) throws NamingException {
        switch (modOp) {
        case ADD_ATTRIBUTE: {
            Attribute old = attributes.get(attr.getID());
            // A new id is stored as a copy, so later changes to attr do not reach the entry; for
            // an existing attribute, each value of attr is added to it one by one.
            if (old == null) {
                attributes.put((Attribute) attr.clone());
            } else {
                for (int i = 0; i < attr.size(); i++)
                    old.add(attr.get(i));
            }
            break;
        }
        case REPLACE_ATTRIBUTE:
            // put replaces any attribute with the same id (ignoring case) by a copy of attr.
            attributes.put((Attribute) attr.clone());
            break;
        case REMOVE_ATTRIBUTE:
            // Removes the whole attribute by its id; the values listed in attr are not consulted.
            attributes.remove(attr.getID());
            break;
        default:
            // An unknown operation code fails with an unchecked exception, not a NamingException.
            throw new IllegalArgumentException("Unknown modification: " + modOp);
        }
    }

    private static void checkSelf(String name) throws NamingException {
        // Null, the empty string and a composite name with no components all mean the entry
        // itself; a name such as "a" or "a/b" has components and is rejected. A malformed name
        // makes the CompositeName constructor throw InvalidNameException.
        if (name != null && name.length() != 0 && new CompositeName(name).size() != 0)
            throw new NameNotFoundException(name + " - a resource entry has no children");
    }

    private OperationNotSupportedException notSupported() {
        // Each call builds a new exception, so its stack trace leads back to the operation that
        // threw.
        return new OperationNotSupportedException("A resource entry has no children");
    }

    /* --------- environment ----------------------------*/

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Stores the property locally and returns the value it replaced, or null if there was
        // none.
        return environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return environment.remove(propName);
    }

    public Hashtable<?, ?> getEnvironment() throws NamingException {
        // Returns a copy, so callers cannot change the stored environment through it.
        return (Hashtable<?, ?>) environment.clone();
    }

    /**
     * The entry holds nothing to release, so closing does nothing and the entry stays usable.
     */
    public void close() throws NamingException {
    }

    public String getNameInNamespace() throws NamingException {
        // The entry keeps no name of its own to report.
        throw notSupported();
    }

    /* --------- a resource entry has no children ----------------------------*/

    public Object lookup(Name name) throws NamingException {
        // Unlike the attribute methods, lookup throws even for the empty name.
        throw notSupported();
    }

    public Object lookup(String name) throws NamingException {
        throw notSupported();
    }

    public void bind(Name name, Object obj) throws NamingException {
        // Binding, rebinding, unbinding and renaming all throw, since the entry holds no bindings
        // to change.
        throw notSupported();
    }

    public void bind(String name, Object obj) throws NamingException {
        throw notSupported();
    }

    public void rebind(Name name, Object obj) throws NamingException {
        throw notSupported();
    }

    public void rebind(String name, Object obj) throws NamingException {
        throw notSupported();
    }

    public void unbind(Name name) throws NamingException {
        throw notSupported();
    }

    public void unbind(String name) throws NamingException {
        throw notSupported();
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        throw notSupported();
    }

    public void rename(String oldName, String newName) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        // Listing throws rather than returning an empty enumeration, so callers must handle
        // OperationNotSupportedException here.
        throw notSupported();
    }

    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        throw notSupported();
    }

    public void destroySubcontext(Name name) throws NamingException {
        // Subcontexts can be neither created nor destroyed under the entry.
        throw notSupported();
    }

    public void destroySubcontext(String name) throws NamingException {
        throw notSupported();
    }

    public Context createSubcontext(Name name) throws NamingException {
        throw notSupported();
    }

    public Context createSubcontext(String name) throws NamingException {
        throw notSupported();
    }

    public Object lookupLink(Name name) throws NamingException {
        throw notSupported();
    }

    public Object lookupLink(String name) throws NamingException {
        throw notSupported();
    }

    public NameParser getNameParser(Name name) throws NamingException {
        // No name parser is offered, so names under this entry cannot be parsed through it.
        throw notSupported();
    }

    public NameParser getNameParser(String name) throws NamingException {
        throw notSupported();
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // Composing names throws as well, in both its Name and String forms.
        throw notSupported();
    }

    public String composeName(String name, String prefix) throws NamingException {
        throw notSupported();
    }

    public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
        // The bind and rebind overloads that take attributes throw, like the plain ones.
        throw notSupported();
    }

    public void bind(String name, Object obj, Attributes attrs) throws NamingException {
        throw notSupported();
    }

    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
        throw notSupported();
    }

    public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
        throw notSupported();
    }

    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
        throw notSupported();
    }

    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
        throw notSupported();
    }

    public DirContext getSchema(Name name) throws NamingException {
        // The entry exposes no schema.
        throw notSupported();
    }

    public DirContext getSchema(String name) throws NamingException {
        throw notSupported();
    }

    public DirContext getSchemaClassDefinition(Name name) throws NamingException {
        throw notSupported();
    }

    public DirContext getSchemaClassDefinition(String name) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
        // Every form of search throws, whatever the filter, matching attributes or controls.
        throw notSupported();
    }

    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
        throw notSupported();
    }

    public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
        throw notSupported();
    }
}
