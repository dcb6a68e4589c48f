/*
 * Builds a tree of named path components, each node able to carry a data value. Nodes are added
 * and found by slash-separated CompoundName paths, and the full path of any node can be rebuilt by
 * walking up to the root. Each node keeps the TreeNode child list in step with a name-to-child map
 * used for lookups. Iterating a node yields the leaf nodes in its subtree.
 */
package com.zalrizo.directory.impl.plugin;

import com.zalrizo.util.TreeNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.InvalidNameException;

class PathNode<DATA> extends TreeNode implements Iterable<PathNode< DATA>>{
    private static final long serialVersionUID=941866779690708702l;
    /**
     * Slash separator and left-to-right order, so a path string such as "a/b" becomes the
     * components a and b in getCompoundName.
     */
    private static final Properties compoundNameProperties = new Properties();
    static{
        compoundNameProperties.put("jndi.syntax.separator", "/");
        compoundNameProperties.put("jndi.syntax.direction", "left_to_right");
    }
    private String name;
    /**
     * Name index kept in step with the TreeNode child list by addChild and remove, giving direct
     * lookup by name.
     */
    private Map<String, PathNode< DATA>> children = new HashMap<String, PathNode< DATA>>();
    private DATA data;

    PathNode(){}
    PathNode(String name){
        this.name=name;
    }

    public String getName(){
        return name;
    }

    public DATA getData() {
        return data;
    }

    public void setData(DATA data) {
        this.data = data;
    }

    public PathNode< DATA> getParent() {
        return((PathNode< DATA>) super.getParent());
    }

    public PathNode< DATA> getChild(String name) {
        return children.get(name);
    }

    /**
     * Returns an existing child of the same name, so adding the same name twice yields one node.
     */
    public PathNode< DATA> addChild(String name) {
        PathNode< DATA> child = children.get(name);
        if (child==null){
            child = new PathNode< DATA>(name);
            addChild(child);
        }
        return child;
    }

    public PathNode< DATA> getChildAt(int index) {
        return((PathNode< DATA>) super.getChildAt(index));
    }
    /**
     * The node must be a PathNode, since it is cast to index it by name.
     */
    public void addChild(TreeNode node) {
        super.addChild(node);
        final PathNode< DATA> casted = (PathNode< DATA>) node;
        children.put(casted.name, casted);
    }

    public void remove(TreeNode node){
        super.remove(node);
        children.remove(((PathNode< DATA>)node).name);
    }

    public PathNode< DATA> addPath(PathNode< DATA> path){
        PathNode< DATA> parent = path.getParent();
        // Recursively rebuilds the argument's chain of ancestors under this node, then adds its
        // name at the end. The argument must not be a root itself, because its parent is read.
        return (parent.isRoot()?this:addPath(parent)).addChild(path.name);
    }

    public PathNode< DATA> addPath(CompoundName name){
        PathNode< DATA> root = this;
        // For components a and b, a is found or created under this node and then b under a,
        // reusing any existing nodes.
        for (int i=0; i<name.size(); i++){
            root = root.addChild(name.get(i));
        }
        return root;
    }

    public PathNode< DATA> getNode(CompoundName name){
        // An empty name refers to this node itself.
        if (name.isEmpty()) return this;
        PathNode< DATA> root = this;
        for (int i=0; i<name.size(); i++){
            // Empty components are skipped rather than looked up, so they do not end the search.
            if (name.get(i).isEmpty()) continue;
            root = root.children.get(name.get(i));
            if (root==null) return null;
        }
        return root;
    }
    public PathNode< DATA> getLeaf(CompoundName name){
        PathNode< DATA> leaf = getNode(name);
        // Returns null for interior nodes as well as for missing ones.
        return leaf!=null&&leaf.isLeaf()?leaf:null;
    }

    public boolean contains(CompoundName name){
        return getLeaf(name)!=null;
    }

    public String toString(){
        return getStringPath();
    }

    public String getStringPath(){
        StringBuilder sb = new StringBuilder();
        PathNode< DATA> node = this;
        // Example: for root→a→b, called on b it inserts "b", then "/" because a is not the root,
        // then "a", giving "a/b"; the root's own name is never included.
        while (!node.isRoot()){
            sb.insert(0, node.name);
            node = node.getParent();
            if (!node.isRoot()) sb.insert(0, '/');
        }
        return sb.toString();
    }

    public CompoundName getCompoundName() throws InvalidNameException {
        return new CompoundName(getStringPath(), compoundNameProperties);
    }

    public Iterator<PathNode<DATA>> iterator() {
        // Iterates over a snapshot of the leaves, collected depth first in HashMap order rather
        // than insertion order.
        List<PathNode<DATA>> leaves=new LinkedList<PathNode<DATA>>();
        collectLeaves(leaves);
        return leaves.iterator();
    }

    private void collectLeaves(List<PathNode<DATA>> leaves){
        for (Map.Entry<String, PathNode<DATA>> entry : children.entrySet()){
            final PathNode<DATA> child = entry.getValue();
            if (child.isLeaf()) leaves.add(child);
            else child.collectLeaves(leaves);
        }
    }
}
