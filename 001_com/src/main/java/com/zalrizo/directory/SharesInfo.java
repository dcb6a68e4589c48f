/*
 * Holds named shares, each a folder prefix with a read-only flag, and answers
 * SecureDirectoryWrapper's path checks against them. Shares are added directly or loaded from a
 * ShareList XML element, whose Share children have their folder expanded with system variables and
 * split on "/". Visible and hidden shares are kept in separate maps. Listing, counting, lookup,
 * clear and toString see only visible shares, while checkPath accepts a path lying under any share
 * of either kind that allows the requested mode.
 */
package com.zalrizo.directory;

import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.CompoundName;

public class SharesInfo implements SecureDirectoryWrapper.IPathChecker
{
    public static final String SHARE_LIST_ELEMENT = "ShareList";
    public static final String SHARE_LIST_ENFORCE_ATTRIBUTE = "enforce";
    public static final String SHARE_ELEMENT = "Share";
    public static final String SHARE_NAME_ATTR = "name";
    public static final String SHARE_FOLDER_ATTR = "folder";
    public static final String SHARE_READONLY_ATTR = "readonly";
    public static final String SHARE_HIDDEN_ATTR = "hidden";

    /**
     * Set only by loadFromXML from the enforce attribute, false by default.
     */
    private boolean enforce = false;
    /**
     * Keyed by share name, so adding an existing name replaces the earlier folder and flag.
     */
    private Map<String, ShareInfo> shares = new HashMap<String, ShareInfo>();
    private Map<String, ShareInfo> hiddenShares = new HashMap<String, ShareInfo>();

    public SharesInfo()
    {
    }

    public SharesInfo(XMLData src)
    {
        loadFromXML(src);
    }

    public void addShare(String name, CompoundName folder)
    {
        addShare(name, folder, false);
    }

    public void addShare(String name, CompoundName folder, boolean readOnly)
    {
        shares.put(name, new ShareInfo(folder, readOnly));
    }

    public void addHiddenShare(String name, CompoundName folder, boolean readOnly)
    {
        hiddenShares.put(name, new ShareInfo(folder, readOnly));
    }

    public void removeShare(String name)
    {
        shares.remove(name);
    }

    /**
     * Adds to the shares already present without clearing them; a null src changes nothing. A
     * Share with no folder attribute gets an empty folder string, which is still expanded and
     * converted.
     */
    public void loadFromXML(XMLData src)
    {
        if (src != null)
        {
            XMLData sharesData = src.getDocumentPart(SHARE_LIST_ELEMENT);

            enforce = sharesData.getAttributeBooleanValue(SHARE_LIST_ENFORCE_ATTRIBUTE, false);

            for (ISizedIterator iter = sharesData.getDocumentPartsByTagName(SHARE_ELEMENT); iter.hasNext();)
            {
                XMLData share = (XMLData)iter.next();

                String name = share.getAttributeStringValue(SHARE_NAME_ATTR);
                String rawFolder = share.getAttributeStringValue(SHARE_FOLDER_ATTR, "");
                // Variables in the folder text are resolved against the current user ticket before
                // the string is split into a CompoundName.
                String folder = SecurityUtilities.expandSystemVariables(rawFolder, GlobalSystem.getUserTicket(), "");
                boolean readOnly = share.getAttributeBooleanValue(SHARE_READONLY_ATTR, false);
                boolean hidden = share.getAttributeBooleanValue(SHARE_HIDDEN_ATTR, false);

                CompoundName folderName = DirectorySystem.convertStringToCompoundName(folder, "/");

                if (!hidden)
                {
                    addShare(name, folderName, readOnly);
                }
                else
                {
                    addHiddenShare(name, folderName, readOnly);
                }
            }
        }
    }

    public boolean isEnforce()
    {
        return enforce;
    }

    /**
     * Removes the first key of the visible map once per share counted at the start, emptying it;
     * hidden shares and the enforce flag remain.
     */
    public void clear()
    {
        int count = getShareCount();

        for (int i = 0; i < count; i++)
        {
            removeShare(shares.keySet().iterator().next());
        }
    }

    public String[] getAllShareIdentifiers()
    {
        return shares.keySet().toArray(new String[shares.size()]);
    }

    /**
     * With forWriting true, read-only shares are left out; with false the result matches the
     * no-argument form. Hidden shares are never included.
     */
    public String[] getAllShareIdentifiers(boolean forWriting)
    {
        Set<String> shareIds = new HashSet<String>();

        for (Map.Entry<String, ShareInfo> entry : shares.entrySet())
        {
            if (forWriting && entry.getValue().readOnly)
            {
                continue;
            }

            shareIds.add(entry.getKey());
        }

        return shareIds.toArray(new String[shareIds.size()]);
    }

    public int getShareCount()
    {
        return shares.size();
    }

    public CompoundName getShareCompoundName(String name)
    {
        ShareInfo share = shares.get(name);

        return share != null ? share.folder : null;
    }

    /**
     * Boxed so that an unknown name yields null rather than false.
     */
    public Boolean isShareReadOnly(String name)
    {
        ShareInfo share = shares.get(name);

        return share != null ? share.readOnly : null;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        String newline = System.getProperty("line.separator", "\n");

        for (Map.Entry<String, ShareInfo> entry : shares
            .entrySet())
        {
            sb.append("\"" + entry.getKey() + "\" - " + entry.getValue().toString()).append(newline);
        }

        return sb.toString();
    }

    /**
     * Visible shares are tried before hidden ones, and the first share whose folder prefixes the
     * path grants access. For a write, read-only shares are skipped, so a path covered only by
     * read-only shares is refused.
     */
    @Override
    public synchronized boolean checkPath(CompoundName name, boolean write)
    {
        for (ShareInfo share : shares.values())
        {
            // Write from within a Read-Only Share is denied
            if (write && share.readOnly)
            {
                continue;
            }

            if (isPathInShare(name, share.folder))
            {
                return true;
            }
        }

        // Hidden shares are also allowed
        for (ShareInfo share : hiddenShares.values())
        {
            // Write from within a Read-Only Share is denied
            if (write && share.readOnly)
            {
                continue;
            }

            if (isPathInShare(name, share.folder))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares prefix components in order against name components, skipping one empty name
     * component before a comparison. Example: name parts "", "A", "B", "C" with prefix "A", "B":
     * "" is skipped, A and B match, the prefix is used up, so the result is true; prefix "A", "X"
     * fails on X. An empty prefix matches every name, and a name that runs out first gives false.
     */
    private static boolean isPathInShare(CompoundName name, CompoundName pathPrefix)
    {
        for (int i = 0, k = 0; k < pathPrefix.size(); )
        {
            if (i >= name.size())
            {
                return false;
            }

            String pathPart = name.get(i++);

            // If the original path starts with "/" then a first empty string will appear as one of the parts
            if (pathPart.isEmpty())
            {
                if (i >= name.size())
                {
                    return false;
                }

                pathPart = name.get(i++);
            }

            if (!pathPart.equals(pathPrefix.get(k++)))
            {
                return false;
            }
        }

        return true;
    }

    private static class ShareInfo
    {
        private static final boolean DEFAULT_READ_ONLY = false;

        private CompoundName folder;
        private boolean readOnly = DEFAULT_READ_ONLY;

        private ShareInfo(CompoundName folder, boolean readOnly)
        {
            this.folder = folder;
            this.readOnly = readOnly;
        }

        @Override
        public String toString()
        {
            return folder + " (" + (readOnly ? "Read-Only" : "Read-Write") + ")";
        }
    }
}
