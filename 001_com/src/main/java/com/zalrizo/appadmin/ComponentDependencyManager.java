/*
 * Tracks components keyed by handle strings, each with a ready flag and a list of handles it
 * depends on, and answers readiness and dependency queries over that graph. Handles of the form
 * "Type::Name" let most operations that receive an unregistered handle treat it as a type and act
 * on every registered component whose first token matches. Every mutating method raises an updated
 * flag together with the kind of change, which a poller reads and clears through getUpdateType.
 * The map can be loaded from XML, where a root element holds Component children with handle,
 * dependencyList and readyState attributes, and written back as XML.
 */
package com.zalrizo.appadmin;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class ComponentDependencyManager
{
    /**
     * Name of the root element that loadData looks up and that toXMLData() creates as an empty
     * document.
     */
    public static final String ROOT_NODE             = "ComponentDependencyMap";
    private static final String COMPONENT_TAG        = "Component";
    private static final String HANDLE_ATTRIBUTE     = "handle";
    private static final String DEPENDENCY_LIST_ATTRIBUTE
                                                     = "dependencyList";
    private static final String READY_STATE_ATTRIBUTE = "readyState";

    /**
     * Values passed to setUpdated and reported by getUpdateType: adding, removing or loading
     * components is a structure change, and the setComponentIs methods report a ready-status
     * change.
     */
    public static final int UPDATE_MAP_STRUCTURE = 0;
    public static final int UPDATE_READY_STATUS = 1;
    
    /**
     * Starts with an empty map and updated false; updateType keeps its default of 0, which equals
     * UPDATE_MAP_STRUCTURE.
     */
    public ComponentDependencyManager() {
    }
    
    public ComponentDependencyManager(XMLData xmlData) throws ParseException {
        loadData(xmlData);
        // Set after loading because loadData may end on a setComponentIsReady call, which would
        // leave UPDATE_READY_STATUS as the reported type; a load is reported as a structure
        // change.
        setUpdated(true, UPDATE_MAP_STRUCTURE);
    }
    
    /**
     * Parses the string as XML content through XMLData, then loads it the same way as the XMLData
     * constructor.
     */
    public ComponentDependencyManager(String xmlData) throws ParseException {
        loadDataFromString(xmlData);
        setUpdated(true, UPDATE_MAP_STRUCTURE);
    }
    
    /**
     * Marks a registered handle ready. An unregistered handle is treated as a type, so
     * "MarketDataFacility" marks both "MarketDataFacility::EMMarketData" and
     * "MarketDataFacility::EMMarketDataGui1". An unknown handle with no type match changes nothing
     * but still raises the update flag.
     */
    public void setComponentIsReady(String componentHandle) {
        if(componentStates.containsKey(componentHandle)) {
            ((ComponentReadyState) componentStates.get(componentHandle)).setIsReady(true);
        } else {
            List list = getComponentsWithType(componentHandle);
            for(int a=0; a<list.size(); a++) {
                ((ComponentReadyState) componentStates.get((String)list.get(a))).setIsReady(true);
            }
        }
        setUpdated(true, UPDATE_READY_STATUS);
    }
    
    /**
     * Mirror of setComponentIsReady that clears the flag; the same type fallback applies.
     */
    public void setComponentIsNotReady(String componentHandle) {
        if(componentStates.containsKey(componentHandle)) {
            ((ComponentReadyState) componentStates.get(componentHandle)).setIsReady(false);
        } else {
            List list = getComponentsWithType(componentHandle);
            for(int a=0; a<list.size(); a++) {
                ((ComponentReadyState) componentStates.get((String)list.get(a))).setIsReady(false);
            }
        }
        setUpdated(true, UPDATE_READY_STATUS);
    }
    
    /**
     * Registers a handle with a ready flag of false. If the handle is already present, the given
     * dependencies go to addDependencies on its existing state and its ready flag is left alone.
     */
    public void addComponent(String componentHandle, List dependencyList) {
        if(!componentStates.containsKey(componentHandle)) {
            ComponentReadyState componentState = new ComponentReadyState(componentHandle, false, dependencyList);
            // Each dependency is registered too, as a not-ready component with no dependencies, so
            // that readiness and dependency queries find it; dependencies already present are left
            // as they are because of the containsKey check.
            if(dependencyList != null) {
                for(int a=0; a<dependencyList.size(); a++) {
                    addComponent((String)dependencyList.get(a), null);
                }
            }
            // Stored after the loop, so if a handle lists itself as a dependency, the placeholder
            // made by the recursive call is replaced by this state.
            componentStates.put(componentHandle, componentState);
        } else {
            ((ComponentReadyState) componentStates.get(componentHandle)).addDependencies(dependencyList);
        }
        setUpdated(true, UPDATE_MAP_STRUCTURE);
    }
    
    /**
     * Removes a component and strips its handle from the dependency lists of components that
     * depend on it; with an unregistered handle it does this for every component of that type.
     */
    public void removeComponent(String componentHandle) {
        if(componentStates.containsKey(componentHandle)) {
            // getDependentComponents returns direct and indirect dependents, but only direct ones
            // contain the handle, hence the contains check before removal.
            List dependentComponents = getDependentComponents(componentHandle);
            for(int a=0; dependentComponents!=null && a<dependentComponents.size(); a++) {
                List dependencyList = ((ComponentReadyState) componentStates.get((String)dependentComponents.get(a))).getDependencies();
                if(dependencyList != null && dependencyList.contains(componentHandle)) {
                    dependencyList.remove(componentHandle);
                }
            }
            componentStates.remove(componentHandle);
        } else {
            // Type fallback: each dependent is unlinked through removeDependency, and then each
            // matching component is removed.
            List list = getComponentsWithType(componentHandle);
            for(int a=0; a<list.size(); a++) {
                List dependentComponents = getDependentComponents((String)list.get(a));
                for(int b=0; dependentComponents!=null && b<dependentComponents.size(); b++) {
                    ((ComponentReadyState) componentStates.get((String)dependentComponents.get(b))).removeDependency((String)list.get(a));
                }
                componentStates.remove((String)list.get(a));
            }
        }
        setUpdated(true, UPDATE_MAP_STRUCTURE);
    }
    
    /**
     * Clears every component; afterwards isSystemReady returns true, because no state is left to
     * be not ready.
     */
    public void removeAllComponents() {
        componentStates.clear();
        setUpdated(true, UPDATE_MAP_STRUCTURE);
    }
    
    public boolean isUpdated() {
        return updated;
    }
    
    /**
     * Returns the kind of the last change. Resetting clears only the updated flag: setUpdated
     * ignores the type when the flag is false, so later calls still return the last type.
     */
    public int getUpdateType(boolean resetUpdated) {
        if(resetUpdated && updated) {
            setUpdated(false, UPDATE_MAP_STRUCTURE);
        }
        return updateType;
    }
    
    /**
     * Snapshot of the handles in HashMap iteration order, which is unspecified; later changes to
     * the map do not alter the returned list.
     */
    public List getAllComponents() {
        Object[] keys = componentStates.keySet().toArray();
        List keysList = new ArrayList();
        for(int a=0; a<keys.length; a++) {
            keysList.add((String) keys[a]);
        }
        return keysList;
    }
    
    /**
     * Values are copied into an array sized to the map, in the same unspecified order as the keys.
     */
    public ComponentReadyState[] getComponentReadyStateList() {
        ComponentReadyState[] componentReadyList = new ComponentReadyState[componentStates.size()];
        componentStates.values().toArray(componentReadyList);
        return componentReadyList;
    }
    
    /**
     * Matches on the first "::" token of each registered handle, so a plain handle like
     * "EMComponent" is its own type and matches itself. A null type gives an empty list, because
     * the loop condition fails at once.
     */
    public List getComponentsWithType(String componentType) {
        Object[] keys = componentStates.keySet().toArray();
        List keysList = new ArrayList();
        for(int a=0; componentType!=null && a<keys.length; a++) {
            if(componentType.equals(getComponentType((String) keys[a]))) {
                keysList.add((String) keys[a]);
            }
        }
        return keysList;
    }
    
    /**
     * Like getComponentsWithType but compares the last token, so "EMMarketData" matches
     * "MarketDataFacility::EMMarketData".
     */
    public List getComponentsWithName(String componentName) {
        Object[] keys = componentStates.keySet().toArray();
        List keysList = new ArrayList();
        for(int a=0; componentName!=null && a<keys.length; a++) {
            if(componentName.equals(getComponentName((String) keys[a]))) {
                keysList.add((String) keys[a]);
            }
        }
        return keysList;
    }
    
    /**
     * A registered component is ready only when its own flag is set and every direct and indirect
     * dependency is registered and ready. "System" means the whole map, and any other unregistered
     * handle is treated as a type.
     */
    public boolean isComponentReady(String componentHandle) {
        if("System".equals(componentHandle)) {
            return isSystemReady();
        }
        
        if(componentStates.containsKey(componentHandle)) {
            List list = getComponentDependencyList(componentHandle);
            for(int a=0; a<list.size(); a++) {
                // isComponentInitialized checks just the dependency's own flag; the transitive
                // list already covers deeper dependencies, so no recursion is needed here.
                if(!isComponentInitialized((String)list.get(a))) {
                    return false;
                }
            }
            return ((ComponentReadyState) componentStates.get(componentHandle)).isReady();
        }
        // Type fallback: every component of the type must be ready. With no matching components
        // the loop does nothing and the result is true, so an unknown handle reports ready.
        List list = getComponentsWithType(componentHandle);
        for(int a=0; a<list.size(); a++) {
            if(!isComponentReady((String)list.get(a))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Looks only at the component's own flag and ignores its dependencies; unregistered handles
     * count as not ready.
     */
    public boolean isComponentInitialized(String componentHandle) {
        if(componentStates.containsKey(componentHandle)) {
            return ((ComponentReadyState) componentStates.get(componentHandle)).isReady();
        }
        return false;
    }
    
    /**
     * Checks every stored flag directly, since addComponent registers all dependencies as entries
     * of their own; an empty map counts as ready.
     */
    public boolean isSystemReady() {
        Object[] componentReadyArr = componentStates.values().toArray();
        for(int a=0; a<componentReadyArr.length; a++) {
            if(!((ComponentReadyState) componentReadyArr[a]).isReady()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns every component that depends on the handle directly or through a chain, without
     * duplicates; for a type, the dependents of all its components are merged into one list.
     */
    public List getDependentComponents(String componentHandle) {
        List dependentComponents = new ArrayList();
        
        if(componentStates.containsKey(componentHandle)) {
            collectDependentComponents(dependentComponents, componentHandle);
        } else {
            List list = getComponentsWithType(componentHandle);
            for(int a=0; a<list.size(); a++) {
                collectDependentComponents(dependentComponents, (String)list.get(a));
            }
        }
        return dependentComponents;
    }
    
    /**
     * Returns direct and indirect dependencies, trying in order: the exact handle, the first
     * registered handle that UtilityFunctions.isStringLike pairs with it, a registered handle
     * equal to its type, and finally all components of its type.
     */
    public List getComponentDependencyList(String componentHandle) {
        List dependencyList = new ArrayList();
        if(componentStates.containsKey(componentHandle)) {
            collectDependencies(dependencyList, componentHandle);
        } else {
            //first we try to find a registered component whose handle matches the given one
            String foundedComponentHandle = findMatchingComponent(componentHandle);
            if(foundedComponentHandle != null) {
                collectDependencies(dependencyList, foundedComponentHandle);
                return dependencyList;
            }
            //direct match not exists - may be defined type (e.g. DAFAgent)
            String componentType = getComponentType(componentHandle);
            //we try to find dependency using component type (type is first token of component handle)
            if(componentType != null && componentStates.containsKey(componentType)) {
                // For "DAFAgent::host1" with only "DAFAgent" registered and no like-match found,
                // getComponentType gives "DAFAgent" and that entry's dependencies are returned.
                collectDependencies(dependencyList, componentType);
                return dependencyList;
            }
            
            // Reached, for example, when the argument is a bare type such as "MarketDataFacility":
            // its first token is the whole string, which is not registered.
            List list = getComponentsWithType(componentHandle);
            for(int a=0; a<list.size(); a++) {
                collectDependencies(dependencyList, (String)list.get(a));
            }
        }
        return dependencyList;
    }
    
    /**
     * Returns the first key, in unspecified HashMap order, for which isStringLike holds, or null
     * when none does.
     */
    private String findMatchingComponent(String componentHandle) {
        for(String registeredComponentHandle : (Set<String>) componentStates.keySet()) {
            if(UtilityFunctions.isStringLike(componentHandle, registeredComponentHandle)) {
                return registeredComponentHandle;
            }
        }
        return null;
    }
    
    /**
     * Returns a new list holding only the direct dependencies, so the caller can change it without
     * changing the stored list. Returns null when the handle is unregistered or its dependency
     * list is null.
     */
    public List getComponentDependencyListNotRecursively(List dependencyList, String componentHandle) {
        if(componentStates.containsKey(componentHandle)) {
            if(((ComponentReadyState) componentStates.get(componentHandle)).getDependencies() != null) {
                return new ArrayList(((ComponentReadyState) componentStates.get(componentHandle)).getDependencies());
            }
        }
        return null;
    }
    
    public int getComponentsCount() {
        return componentStates.size();
    }
    
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        Object[] keys = componentStates.keySet().toArray();
        for(int a=0; a<keys.length; a++) {
            buff.append("Component handle: " + (String)keys[a] + "\n");
            buff.append(((ComponentReadyState) componentStates.get((String)keys[a])).toString());
            buff.append("\n");
        }
        return buff.toString();
    }
    
    /**
     * StringTokenizer treats each ':' as a separate delimiter and drops empty tokens. So
     * "MarketDataFacility::EMMarketData" gives "MarketDataFacility", a handle without colons gives
     * itself, and an empty or all-colon handle gives null.
     */
    public static String getComponentType(String componentHandle) {
        StringTokenizer tokens = new StringTokenizer(componentHandle, "::", false);
        if(tokens.hasMoreElements()) {
            return tokens.nextToken();
        }
        return null;
    }
    
    /**
     * Keeps overwriting tmp and so returns the last token: "A::B::C" gives "C", "EMComponent"
     * gives "EMComponent", and an empty handle gives null.
     */
    public static String getComponentName(String componentHandle) {
        StringTokenizer tokens = new StringTokenizer(componentHandle, "::", false);
        String tmp = null;
        while(tokens.hasMoreElements()) {
            tmp = tokens.nextToken();
        }
        return tmp;
    }
    
    /**
     * Builds a document holding only an empty root element and fills it with one entry per
     * component.
     */
    public XMLData toXMLData() {
        return toXMLData(XMLData.valueOf("<?xml version=\"1.0\"?>\n" + "<" + ROOT_NODE + "/>"));
    }
    
    /**
     * Adds each component's XML to the given data and returns that same object.
     */
    public XMLData toXMLData(XMLData xmlData) {
        for(ComponentReadyState readyState : (Collection<ComponentReadyState>) componentStates.values()) {
            xmlData.addData(readyState.toXMLData());
        }
        return xmlData;
    }
    
    //----------------------------------------------------------------------------
    //                    Private methods
    //----------------------------------------------------------------------------
    
    private void loadDataFromString(String xmlString) throws ParseException {
        loadData(new XMLData(xmlString));
    }
    
    /**
     * Depth-first walk over all keys: every component listing the handle directly is collected and
     * then searched for its own dependents. The collector check stops a cycle, such as A depending
     * on B and B on A, from recursing forever.
     */
    private void collectDependentComponents(List collector, String componentHandle) {
        Object[] keys = componentStates.keySet().toArray();
        for(int a=0; a<keys.length; a++) {
            List dependencies = ((ComponentReadyState) componentStates.get((String)keys[a])).getDependencies();
            if(dependencies!=null && dependencies.contains(componentHandle) && !collector.contains((String)keys[a])) {
                collector.add((String)keys[a]);
                collectDependentComponents(collector, (String)keys[a]);
            }
        }
    }
    
    /**
     * Depth-first collection of dependencies. Each handle is added before it is recursed into, so
     * the walk stops when it comes back to a handle already collected.
     */
    private void collectDependencies(List collector, String componentHandle) {
        if(componentStates.containsKey(componentHandle)) {
            List dependencies = ((ComponentReadyState) componentStates.get(componentHandle)).getDependencies();
            for(int a=0; dependencies!=null && a<dependencies.size(); a++) {
                if(!collector.contains(dependencies.get(a))) {
                    collector.add(dependencies.get(a));
                    collectDependencies(collector, (String)dependencies.get(a));
                }
            }
        }
    }
    
    /**
     * The flag is always stored, but the type only when the flag is being set and the type is one
     * of the two constants; any other value keeps the previous type.
     */
    protected void setUpdated(boolean isUpdated, int updateType) {
        updated = isUpdated;
        if(updated && (updateType == UPDATE_MAP_STRUCTURE || updateType == UPDATE_READY_STATUS)) {
            this.updateType = updateType;
        }
    }
    
    /**
     * Each Component element is registered through addComponent and then marked ready if its
     * readyState attribute is true; a missing readyState counts as false. A Component element
     * whose handle an earlier element already listed as a dependency goes through the existing
     * entry rather than a new one.
     */
    protected void loadData(XMLData xmlData) throws ParseException {
        if(xmlData == null) {
            // The error offset is 0 here and below; no position in the document is tracked.
            throw(new ParseException("It needs to be assigned with XML file", 0));
        }
        ISizedIterator iterator = xmlData.getDocumentPart(ROOT_NODE).getDocumentPartsByTagName(COMPONENT_TAG);
        while(iterator.hasNext()) {
            XMLData data = (XMLData) iterator.next();
            String handle = data.getAttributeStringValue(HANDLE_ATTRIBUTE, null);
            // The handle is the only required attribute. The load stops at the first element
            // without one, leaving the components read so far in the map.
            if(handle == null) {
                throw(new ParseException("Handle not defined in component's definition", 0));
            }
            List dependencyList = new ArrayList();
            // Without a dependencyList attribute, an empty list rather than null is passed to
            // addComponent.
            if(data.isAttributeDefined(DEPENDENCY_LIST_ATTRIBUTE)) {
                String[] dependencies = data.getAttributeArrayValue(DEPENDENCY_LIST_ATTRIBUTE, true);
                for(int a=0; a<dependencies.length; a++) {
                    dependencyList.add(dependencies[a]);
                }
            }
            addComponent(handle, dependencyList);
            
            boolean isReady = data.getAttributeBooleanValue(READY_STATE_ATTRIBUTE, false);
            if(isReady) {
                setComponentIsReady(handle);
            }
        }
    }
    
    /**
     * Keyed by handle, with ComponentReadyState values; the raw types need the casts used
     * throughout.
     */
    private HashMap componentStates = new HashMap();
    /**
     * Raised by every mutation and cleared by getUpdateType(true).
     */
    private boolean updated         = false;
    /**
     * Kind of the most recent change; defaults to 0, that is UPDATE_MAP_STRUCTURE.
     */
    private int updateType;

    /**
     * Console walk-through: loads a map, prints its components and dependency queries, marks
     * components ready one by one, takes one down, then clears the map and rebuilds it with typed
     * handles before removing one.
     */
    public static void main(String[] args) {
        try {
            ComponentDependencyManager manager = new  ComponentDependencyManager ( "\\ExampleVendor\\Projects\\clients\\exampleclient\\dev\\cfg\\ComponentDependencyMap.xml" );
        
            System.out.println ( "<<<<<<<<<<<<< All components not initialized >>>>>>>>>>>>>" ); 
            List components = manager.getAllComponents();
            for(int a=0; a<components.size(); a++) {
                System.out.println((String)components.get(a));
            }
            System.out.println(manager.toString());

            List list = manager.getComponentDependencyList("EMViewComponent");
            System.out.println("==== EMViewComponent depends on ==========");
            for(int a=0; a<list.size(); a++) {
                System.out.println((String)list.get(a));
            }
            System.out.println("===============================");
            list = manager.getComponentDependencyList("EMStrategyComponent");
            System.out.println("==== EMStrategyComponent depends on ==========");
            for(int a=0; a<list.size(); a++) {
                System.out.println((String)list.get(a));
            }
            System.out.println("===================================");
            
            list = manager.getDependentComponents("EMComponent");
            System.out.println("==== Dependent components for EMComponent ==========");
            for(int a=0; a<list.size(); a++) {
                System.out.println((String)list.get(a));
            }
            System.out.println("===================================");
            list = manager.getDependentComponents("EventBrokerManagerComponent");
            System.out.println("==== Dependent components for EventBrokerManagerComponent ==========");
            for(int a=0; a<list.size(); a++) {
                System.out.println((String)list.get(a));
            }
            System.out.println("===================================");
            
            System.out.println("System is ready:" + manager.isSystemReady());
            
            System.out.println("<<<<<<<<<<<<< Initialize all components >>>>>>>>>>>>>");
            // A name that is not a registered handle marks every component of that type.
            manager.setComponentIsReady("DAFAgent");
            manager.setComponentIsReady("DAFWorker");
            manager.setComponentIsReady("OFSComponentHostingApp");
            manager.setComponentIsReady("EventBrokerManagerComponent");
            manager.setComponentIsReady("EngineManagerComponent");
            manager.setComponentIsReady("EMStateServerComponent");
            manager.setComponentIsReady("MarketDataFacility");
            manager.setComponentIsReady("EMComponent");
            manager.setComponentIsReady("EMViewComponent");
            manager.setComponentIsReady("EMStrategyComponent");
            manager.setComponentIsReady("EMSatelliteComponent");
            
            System.out.println("System is ready:" + manager.isSystemReady());
            
            System.out.println("<<<<<<<<<<<<< EngineManagerComponent go down >>>>>>>>>>>>>");
            // EMViewComponent is then reported not ready if EngineManagerComponent is among its
            // direct or indirect dependencies in the loaded map.
            manager.setComponentIsNotReady("EngineManagerComponent");
            System.out.println("EMViewComponent is ready:" + manager.isComponentReady("EMViewComponent"));
            System.out.println("System is ready:" + manager.isSystemReady());
            
            System.out.println("<<<<<<<<<<<<< Remove all components from dependency map >>>>>>>>>>>>>");
            manager.removeAllComponents();
            System.out.println("System is ready:" + manager.isSystemReady());
            
            List depList = new ArrayList();
            System.out.println("<<<<<<<<<<<<< Add EMComponent and all dependent components and initialize it >>>>>>>>>>>>>");
            depList.add("EMStateServerComponent");
            depList.add("MarketDataFacility::EMMarketData");
            depList.add("MarketDataFacility::EMMarketDataGui1");
            depList.add("MarketDataFacility::EMMarketDataGui2");
            // Registers EMComponent and, through the recursive registration, its four dependencies
            // as not-ready placeholders, which the calls below then mark ready.
            manager.addComponent("EMComponent", depList);
            manager.setComponentIsReady("EMStateServerComponent");
            manager.setComponentIsReady("MarketDataFacility::EMMarketData");
            manager.setComponentIsReady("MarketDataFacility::EMMarketDataGui1");
            manager.setComponentIsReady("MarketDataFacility::EMMarketDataGui2");
            manager.setComponentIsReady("EMComponent");
            
            System.out.println(manager.toString());
            System.out.println("EMComponent is ready:" + manager.isComponentReady("EMComponent"));
            // EMComponent depends on the state server, so the server's handle is removed from the
            // list that EMComponent's getDependencies returns before the entry itself is deleted.
            manager.removeComponent("EMStateServerComponent");
            System.out.println(manager.toString());

        } catch(Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
        // Waits for one byte of console input before exiting; any read error is ignored.
        try {
            System.in.read();
        } catch(Exception ex) {
        }
        System.exit(0);
        
    }
}
