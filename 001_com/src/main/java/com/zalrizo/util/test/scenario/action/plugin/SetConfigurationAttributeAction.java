/*
 * Edits one XML configuration file under a runtime-changes directory so that a scenario step can
 * set or remove attributes on an element chosen by a path, then optionally asks the server to load
 * that directory as a plugin. perform resolves the directory, reads or creates the file, walks or
 * builds the element chain with findChild, applies the step's field values as attributes, saves
 * and reloads. By default it also queues a finally action that reruns this action with remove set,
 * so the attributes are taken away again and elements left empty are pruned.
 */
package com.zalrizo.util.test.scenario.action.plugin;

import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.test.scenario.ScenarioActionParameters;
import com.zalrizo.util.test.scenario.ScenarioActionValues;
import com.zalrizo.util.test.scenario.UnrecognizedParametersToValues;
import com.zalrizo.util.xml.XMLAttributesMapper;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPath;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetConfigurationAttributeAction implements IScenarioAction<SetConfigurationAttributeAction.Params> {

    /**
     * Resolved through the scenario context on every perform call; set through the setter.
     */
    private String runtimeChangesPluginPath;

    /**
     * The attribute names and values come from the step's values, not from these parameters.
     */
    @UnrecognizedParametersToValues
    public static class Params {
        @XMLAttributesMapper.Required
        public String file;
        @XMLAttributesMapper.Required
        public String path;
        /**
         * remove switches perform from setting to deleting the named attributes; addFinally and
         * reloadPlugins default to true, so by default a cleanup is queued and the directory is
         * reloaded after each change.
         */
        public boolean remove = false;
        public boolean addFinally = true;
        public boolean reloadPlugins = true;
    }

    public void setRuntimeChangesPluginPath(String runtimeChangesPluginPath) {
        this.runtimeChangesPluginPath = runtimeChangesPluginPath;
    }

    @Override
    public void perform(Params params, IScenarioActionValues values,
                        IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException, InterruptedException {
        try {
            final File runtimeChangesDir = context.getFile(runtimeChangesPluginPath);
            final XMLDataPath xmlDataPath = new XMLDataPath(params.path);
            final File file = new File(runtimeChangesDir, params.file);
            // A missing file is created, with a root element named after the first path element.
            final XMLData xml = readOrCreateFile(file, xmlDataPath);
            final Element documentRoot = findChild(xml, xmlDataPath);
            // The cast requires values to be a ScenarioActionValues; any other implementation
            // fails here and reaches the caller wrapped in ScenarioActionException by the catch
            // below.
            final Map<String, String> attributes = ((ScenarioActionValues)values).getFields();
            if (!params.remove) {
                attributes.forEach(documentRoot::setAttribute);
            } else {
                // Only the keys matter on removal; the element and its empty ancestors are then
                // pruned.
                attributes.keySet().forEach(documentRoot::removeAttribute);
                removeEmptyElement(documentRoot);
            }
            xml.saveToFile(file.getAbsolutePath());

            if (params.reloadPlugins) {
                reloadPlugins(runtimeChangesDir);
            }

            // The cleanup forces remove to true and addFinally to false, so it deletes the same
            // attribute names from the same values object without queuing another cleanup.
            if (params.addFinally) {
                Map<String, String> map = new HashMap<>();
                map.put("file", params.file);
                map.put("path", params.path);
                map.put("remove", "true");
                map.put("addFinally", "false");
                map.put("reloadPlugins", String.valueOf(params.reloadPlugins));
                context.addFinallyAction(this, new ScenarioActionParameters(map), values);
            }
        } catch (Exception e) {
            throw new ScenarioActionException(e);
        }
    }

    @Nonnull
    public static XMLData readOrCreateFile(File file, XMLDataPath xmlDataPath) throws IOException, XMLBadDataException {
        file.getParentFile().mkdirs();
        final XMLData xml;
        if (file.createNewFile()) {
            xml = XMLData.newInstance(xmlDataPath.elements().next().getTagName());
        } else {
            try (FileInputStream fileIn = new FileInputStream(file)) {
                xml = new XMLData(fileIn);
            }
        }
        return xml;
    }

    public static Element findChild(XMLData xml, XMLDataPath xmlDataPath) {
        // One-element array because the lambda can only capture effectively final locals; the slot
        // holds the current element as the walk descends.
        final Element[] documentRoot = new Element[]{xml.getDocumentRoot()};
        ISizedIterator<XMLDataPathElement> pathElements = xmlDataPath.elements();
        pathElements.next();
        pathElements.forEachRemaining(element -> {
            element = transformToWhereAttributeElement(element);
            // The first path element was skipped as the document root. Example: an element plugin
            // with condition name=x looks for plugin children carrying key:name="x"; none creates
            // <plugin key:name="x"/> and descends into it, one match is descended into, two or
            // more throw.
            List<Element> currentAttributes = element.getElements(documentRoot[0], false);
            if (currentAttributes.size() == 1) {
                documentRoot[0] = currentAttributes.get(0);
            } else if (currentAttributes.isEmpty()) {
                final Element elementToAdd = xml.createNewElement(element.getTagName());
                if (element.getAttributeName() != null) {
                    elementToAdd.setAttribute(element.getAttributeName(), element.getAttributeValue());
                }
                documentRoot[0].appendChild(elementToAdd);
                documentRoot[0] = elementToAdd;
            } else {
                throw new RuntimeException("Found " + currentAttributes.size() + " matching " + element);
            }
        });
        return documentRoot[0];
    }

    /**
     * An element is pruned only with no child nodes, whitespace text included, and only key:
     * attributes; its parent is then checked the same way, so elements created by findChild vanish
     * with their last real attribute.
     */
    private static void removeEmptyElement(Element element) {
        final NodeList childNodes = element.getChildNodes();
        if (childNodes.getLength() == 0) {
            if (hasOnlyKeyAttributes(element)) {
                final Node parentNode = element.getParentNode();
                parentNode.removeChild(element);
                // The recursion stops at the Document node, which is not an Element, so the root
                // element can also be removed from the document; XMLData keeps it as its root, so
                // the saved file still holds it.
                if (parentNode instanceof Element) {
                    removeEmptyElement((Element) parentNode);
                }
            }
        }
    }

    /**
     * Also true for an element with no attributes, since the loop never runs.
     */
    private static boolean hasOnlyKeyAttributes(Element element) {
        final NamedNodeMap attributes = element.getAttributes();

        for (int i = 0; i < attributes.getLength(); i++) {
            if (!attributes.item(i).getNodeName().startsWith("key:")) {
                return false;
            }
        }

        return true;
    }

    private static XMLDataPathElement transformToWhereAttributeElement(XMLDataPathElement element) {
        if (element.getAttributeName() != null) {
            element = new XMLDataPathElement(element.getTagName(), "key:" + element.getAttributeName(), element.getAttributeValue());
        }
        return element;
    }

    /**
     * Sends plugin add with the canonical path of the runtime-changes directory, so the server
     * reads the edited file.
     */
    private static void reloadPlugins(File extractedPlugin) throws CannotConnectException, OperatorNotFoundException, IOException {
        GlobalSystem.getAppAdmin()
                .getComponentOperator("ELTServices")
                .executeCommand(GlobalSystem.getUserTicket(), "plugin add " + extractedPlugin.getCanonicalPath());
    }

}
