/*
 * Loads one package description XML and runs its steps through the shared ActionRegistry. The
 * constructor parses once, keeping only the first install, upgrades and uninstall sections.
 * install, upgrade and uninstall each pass their action elements to performActions. performActions
 * looks up each action by its type attribute and calls perform with that element.
 */
package com.zalrizo.util.packages;

import com.zalrizo.util.Version;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Package
{
    /**
     * Newest package format accepted; a version attribute that compares higher makes the
     * constructor throw.
     */
    private static final Version SUPPORTED_VERSION = new Version("2.3");

    private ActionRegistry actionRegistry;

    private String name;

    private List<XMLData> installActions;

    private Map<Version, List<XMLData>> upgrades;

    private List<XMLData> uninstallActions;


    public Package(ActionRegistry actionRegistry, File packageFile)
    {
        this.actionRegistry = actionRegistry;

        XMLData root = new XMLData(packageFile.getAbsolutePath());

        Version packageVersion = new Version(root.getAttributeStringValue("version"));
        // The root must have a name child, since indexing [0] on an empty array throws. The name
        // is read before the version check so the error message can include it.
        this.name = root.getChildrenByTagName("name")[0].getTextValueOfNode();

        if (packageVersion.compareTo(SUPPORTED_VERSION) > 0)
        {
            throw new IllegalArgumentException("Package version " + packageVersion + " is not supported (package '" + name + "')");
        }

        XMLData[] installTags = root.getChildrenByTagName("install");
        // A missing section becomes an empty collection, so the matching run method does nothing
        // instead of failing.
        this.installActions = installTags.length > 0 ? parseActions(installTags[0]) : Collections.<XMLData> emptyList();

        XMLData[] upgradeTags = root.getChildrenByTagName("upgrades");
        this.upgrades = upgradeTags.length > 0 ? parseUpgrades(upgradeTags[0]) : Collections
                .<Version, List<XMLData>> emptyMap();

        XMLData[] uninstallTags = root.getChildrenByTagName("uninstall");
        this.uninstallActions = uninstallTags.length > 0 ? parseActions(uninstallTags[0]) : Collections
                .<XMLData> emptyList();
    }

    private static Map<Version, List<XMLData>> parseUpgrades(XMLData xml)
    {
        XMLData[] upgradeElements = xml.getChildrenByTagName("upgrade");

        // The TreeMap keeps upgrades sorted by Version, so upgrade() runs them from lowest version
        // to highest whatever the document order. Two blocks with the same version leave only the
        // later one.
        Map<Version, List<XMLData>> upgrades = new TreeMap<>();
        for (XMLData upgradeElement : upgradeElements)
        {
            Version version = new Version(upgradeElement.getAttributeStringValue("version"));
            upgrades.put(version, parseActions(upgradeElement));
        }

        return upgrades;
    }

    private static List<XMLData> parseActions(XMLData xml)
    {
        // Returns a fixed-size list backed by the element array, in document order.
        return Arrays.asList(xml.getChildrenByTagName("action"));
    }

    public String getName()
    {
        return name;
    }

    public void install() throws Exception
    {
        System.out.println("Installing package '" + name + "'");
        performActions(installActions);
    }

    public void upgrade() throws Exception
    {
        System.out.println("Upgrading package '" + name + "'");

        // Each upgrade block runs, and none is skipped by version. An exception from one block
        // stops all the blocks after it.
        for (Map.Entry<Version, List<XMLData>> entry : upgrades.entrySet())
        {
            System.out.println("\t to version " + entry.getKey());
            performActions(entry.getValue());
        }
    }

    public void uninstall() throws Exception
    {
        System.out.println("Uninstalling package '" + name + "'");
        performActions(uninstallActions);
    }

    private void performActions(List<XMLData> actions) throws Exception
    {
        // Actions run in document order, and the first exception ends the run and propagates to
        // the caller.
        for (XMLData actionData : actions)
        {
            String actionType = actionData.getAttributeStringValue("type");
            IAction action = actionRegistry.getAction(actionType);
            action.perform(actionData);
        }
    }

}
