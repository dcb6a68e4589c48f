/*
 * Implements IDirectory on a JNDI naming context; the string constructor sets up the JDK's LDAP
 * provider. Each call first maps the caller's path through an ICompoundNameTranslator to a JNDI
 * name whose leaf is at index 0 and whose outermost element is last. Folders are subcontexts.
 * Resources are bound as JNDIDirContext objects and read back from their "value" attribute as a
 * string of the resource bytes. NamingExceptions are wrapped as DirectoryException with code 3,
 * and listed names are mapped back with translateBack. The context and the translator are set at
 * construction and can be replaced later.
 */
package com.zalrizo.directory.impl;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.ICompoundNameTranslator;
import com.zalrizo.directory.IDirectory;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.translator.LDAPNameTranslator;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class JNDIDirectory implements IDirectory {

    private ICompoundNameTranslator nameTranslator;
    private Context context;


    public JNDIDirectory(Map environment, ICompoundNameTranslator nameTranslator) throws DirectoryException {
        // The translator is checked first, so a null translator fails before any context is
        // created.
        if (nameTranslator == null)
            throw new IllegalArgumentException("Argument \"nameTranslator\" should not be null");
        changeInitialContext(environment);
        registerNameTranslator(nameTranslator);
    }

    public JNDIDirectory(String providerURL) throws DirectoryException {
        Map environment = new HashMap(11);

        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, providerURL);
        changeInitialContext(environment);
        // The URL constructor pairs the LDAP context factory with an LDAPNameTranslator, so
        // callers need no translator of their own.
        registerNameTranslator(new LDAPNameTranslator());
    }


    /* --------- IDirectory Management ----------------------------*/
    public final void changeInitialContext(Context context) {
        this.context = context;
    }

    public final void changeInitialContext(Map environment) throws DirectoryException {
        try {
            // InitialContext takes a Hashtable, so the map is copied into one. On failure the
            // message carries the whole environment.
            changeInitialContext(new InitialContext(new Hashtable(environment)));
        } catch (NamingException e) {
            throw new DirectoryException(3, "Initial context cannot be created on the specified environment:" + environment.toString());
        }
    }

    public void registerNameTranslator(ICompoundNameTranslator compoundNameTranslator) {
        if (compoundNameTranslator == null)
            throw new IllegalArgumentException("Parameter \"compoundNameTranslator\" should not be null");
        this.nameTranslator = compoundNameTranslator;
    }


    /* --------- IDirectory methods ----------------------------*/

    public boolean storeResource(CompoundName directoryPath, IDirectoryResource value) throws DirectoryException {
        try {
            if (directoryPath == null)
                throw new IllegalArgumentException("Argument \"name\" should not be null");
            if (value == null)
                throw new IllegalArgumentException("Argument \"value\" should not be null");
            CompoundName name = nameTranslator.translate(directoryPath);

            // Starting at the root context, each component from the last index down to 1 is looked
            // up, or created as a subcontext, so the parent chain exists before the leaf at index
            // 0 is bound. For example, a translated name [leaf, b, a] looks up a under the root,
            // then b under a, and binds leaf in b.
            Context currentContext = context;

            // walk down from the outermost element, creating missing subcontexts
            for (int i = name.size() - 1; i > 0; i--) {
                try {
                    Object obj = currentContext.lookup(name.get(i));

                    // An existing binding that is not a Context cannot hold children, so the store
                    // is refused with IllegalArgumentException instead of overwriting it.
                    if (!(obj instanceof Context))
                        throw new IllegalArgumentException("Argument \"name\" contains element=" + directoryPath.get(i) + " which is not context");
                    currentContext = (Context) obj;
                } catch (NameNotFoundException e) {
                    // A missing component is created and then descended into.
                    currentContext = currentContext.createSubcontext(name.get(i));
                }
            }

            // The bytes are turned into a string for storage; retrieval reverses this with
            // stringToBytes.
            String resource = UtilityFunctions.bytesToString(value.getDirectoryValue());

            // rebind replaces any existing binding for the leaf, so storing the same name twice
            // overwrites the first value.
            currentContext.rebind(name.get(0), new JNDIDirContext(resource));
            return true;
        }
        catch (NamingException e) {
            throw new DirectoryException(3, e);
        }


    }

    public boolean appendResource(CompoundName name, IDirectoryResource resource) throws DirectoryException {
        // Appending is unsupported and always throws.
        throw new DirectoryException("method JNDIDirectory.appendResource() is not implemented");
    }

    public IDirectoryResource retrieveResource(CompoundName name) throws DirectoryException {
        // The name is translated once here; retrieveResourceWithoutLinks expects a name that is
        // already translated.
        return retrieveResourceWithoutLinks(nameTranslator.translate(name));
    }

    protected IDirectoryResource retrieveResourceWithoutLinks(CompoundName name) throws DirectoryException {
        //Do not need to form compound name as the passed one has already translated
        try {
            Object obj = context.lookup(name);

            // Anything bound that is not a DirContext is reported as DirectoryException code 1
            // instead of being read.
            if (!(obj instanceof DirContext))
                throw new DirectoryException(1, "Resource " + name + " cannot be retrieved - probably it was stored incorrectly");
            if (obj == null)
                return null;
            // The empty name reads the attributes of the looked-up object itself.
            Attributes atts = ((DirContext) obj).getAttributes("");
            Attribute value = atts.get("value");

            // An entry without a "value" attribute yields null, not an error.
            if (value == null)
                return null;
            String resource = (String) value.get();
            DefaultDirectoryResource retValue = new DefaultDirectoryResource(UtilityFunctions.stringToBytes(resource));

            return retValue;
        }
        catch (NamingException e) {
            throw new DirectoryException(3, e);
        }

    }

    public boolean containsResource(CompoundName name) throws DirectoryException {
        try {
            CompoundName compoundName = nameTranslator.translate(name);
            // Existence is decided by the lookup alone; whether the object is a folder or a
            // resource is not checked.
            Object obj = context.lookup(compoundName);

            return true;
        }
        catch (NameNotFoundException e) {
            // Only NameNotFoundException counts as absent; other naming errors are wrapped and
            // thrown.
            return false;
        }
        catch (NamingException e) {
            throw new DirectoryException(3, e);
        }
    }

    public boolean isFolder(CompoundName name) throws DirectoryException {
        try {
            // Uses translateToFolderName, not translate, and is true only when the bound object is
            // a DirContext.
            Object obj = context.lookup(nameTranslator.translateToFolderName(name));

            if (!(obj instanceof DirContext) || (obj == null)) {
                return false;
            }
            return true;
        }
        catch (NamingException e) {
            // Any lookup failure, including a missing name, is reported as "not a folder".
            return false;
        }

    }


    public IDirectoryResource removeResource(CompoundName name) throws DirectoryException {
        try {
            // Retrieves first so the removed value can be returned; if retrieval throws, nothing
            // is unbound.
            IDirectoryResource res = retrieveResource(name);
            CompoundName cName = nameTranslator.translate(name);

            context.unbind(cName);
            return res;
        }
        catch (NamingException e) {
            throw new DirectoryException(3, e);
        }
    }

    public CompoundName[] listResourceNames(CompoundName name) throws DirectoryException {
        return listNames(name, false);
    }

    public CompoundName[] listFolderNames(CompoundName name) throws DirectoryException {
        return listNames(name, true);
    }

    public CompoundName[] listResourceNames(CompoundName name, boolean recursive) throws DirectoryException {
        // Delegates to the one-argument listing, so the flag does not change the result.
        return listResourceNames(name);
    }

    public CompoundName[] listFolderNames(CompoundName name, boolean recursive) throws DirectoryException {
        return listFolderNames(name);
    }

    private CompoundName[] listNames(CompoundName name, boolean isFolder) throws DirectoryException {
        try {
            // An entry counts as a folder only when its reported class name equals the DirContext
            // interface name; every other entry counts as a resource. The isFolder flag keeps one
            // group and skips the other.
            CompoundName folderName = nameTranslator.translateToFolderName(name);
            NamingEnumeration enumeration = context.list(folderName);
            CompoundName[] names;
            String nameAsStr = folderName.toString();
            List arList = new ArrayList();

            while (enumeration.hasMore()) {
                NameClassPair nameClassPair = (NameClassPair) enumeration.next();
                boolean thisIsFolder = nameClassPair.getClassName().equals(DirContext.class.getName());

                if (thisIsFolder && !isFolder)
                    continue;
                if (!thisIsFolder && isFolder)
                    continue;
                // The folder name is cloned and the child inserted at index 0 to keep the
                // leaf-first order; for example, folder [b, a] with child x gives [x, b, a].
                CompoundName itemName = (CompoundName) folderName.clone();

                itemName.add(0, nameClassPair.getName());
                arList.add(itemName);
            }
            Object directories[] = arList.toArray();
            names = new CompoundName[directories.length];
            for (int i = 0; i < names.length; i++) {
                // Each name is mapped back to the caller's form, with "\\" passed as the
                // separator.
                names[i] = nameTranslator.translateBack((CompoundName) directories[i], "\\");
            }
            return names;
        }
        catch (NameNotFoundException e) {
            // A missing folder becomes a DirectoryException whose message holds the untranslated
            // name.
            throw new DirectoryException(3, "Resource doesn't exist: " + name);
        }
        catch (NamingException e) {
            throw new DirectoryException(3, e);
        }
    }

    public CompoundName[] findResourceNames(CompoundName expressionName) throws DirectoryException {
        // Searching by expression is unsupported and always throws.
        throw new DirectoryException("Not implemented");
    }

    public boolean createFolder(CompoundName name) throws DirectoryException {
        // A null name returns false without touching the context. Otherwise the whole translated
        // name is created as one subcontext.
        if (name != null) {
            try {
                CompoundName compoundName = nameTranslator.translate(name);

                context.createSubcontext(compoundName);
                return true;
            }
            catch (NamingException e) {
                throw new DirectoryException(3, e);
            }
        }
        return false;
    }

    public boolean removeFolder(CompoundName name) throws DirectoryException {
        try {
            CompoundName compoundName = nameTranslator.translate(name);

            // Unbinds the name produced by translate, the same mapping used for resources.
            context.unbind(compoundName);
            return true;
        }
        catch (NamingException e) {
            throw new DirectoryException(3, e);
        }
    }

    public boolean renameFolder(CompoundName oldName, CompoundName newName) throws DirectoryException {
        // If either name is null, it returns false; otherwise the binding is moved with
        // context.rename.
        if (oldName != null && newName != null) {
            try {
                CompoundName old_name = nameTranslator.translate(oldName);
                CompoundName new_name = nameTranslator.translate(newName);

                context.rename(old_name, new_name);
                return true;
            }
            catch (NamingException e) {
                throw new DirectoryException(3, e);
            }
        }
        return false;
    }
}
