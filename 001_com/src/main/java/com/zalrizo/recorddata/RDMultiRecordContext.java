/*
 * Holds a set of record contexts under names and numeric indexes, with a separate default context
 * for index -1. The constructor fills the name, index and array lookups only when more than one
 * context is supplied; with zero or one context, all lookups fall back to the default context.
 * Index-based getters depend on the constructor's iteration order, which fixes each context's
 * index. Field lookups search the indexed contexts in that order and return the first hit.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.map.ObjectToIntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Helper class for keeping multiple instances of IRDRecordContext.</p>
 */
public class RDMultiRecordContext {

    /**
     * Context to be returned when index == -1.
     */
    private final IRDRecordContext defaultContext;
    /**
     * Name returned by getContextId(-1), paired with defaultContext.
     */
    private final String defaultContextId;
    /**
     * Contexts by name.
     */
    private final Map contextsByName = new HashMap();
    /**
     * Map from context name to index.
     */
    private final ObjectToIntHashMap indexByName = new ObjectToIntHashMap();
    /**
     * This is reverse mapping to getIndex.
     */
    private final IntToObjectHashMap nameByIndex = new IntToObjectHashMap();
    /**
     * Set to actual contexts, or null when there is not more than one context.
     */
    private IRDRecordContext[] contexts;

    private boolean multipleContexts; // kept separately because for 1 context defaultContext is used and not contexts

    public RDMultiRecordContext(IRDRecordContext defaultContext, String defaultContextId, Map contexts) {
        super();
        this.defaultContext = defaultContext;
        this.defaultContextId = defaultContextId;
        // With one or zero entries the maps stay empty and contexts stays null, so
        // getContext(String) yields nothing and field lookups go to defaultContext.
        if (contexts.size() > 1) {
            this.contexts = new IRDRecordContext[contexts.size()];
            int i = 0;
            // Indexes follow the entry-set order of the supplied map, and the same i ties together
            // the array, indexByName and nameByIndex.
            for (Iterator it = contexts.entrySet().iterator(); it.hasNext(); i++) {
                Map.Entry entry = (Map.Entry) it.next();
                Object name = entry.getKey();
                IRDRecordContext context = (IRDRecordContext) entry.getValue();
                this.contexts[i] = context;
                contextsByName.put(name, context);
                indexByName.put(name, i);
                nameByIndex.put(i, name);
            }
            multipleContexts = true;
        } else {
            multipleContexts = false;
        }
    }

    public IRDRecordContext getContext(String contextId) {
        return (IRDRecordContext) contextsByName.get(contextId);
    }

    public int getIndex(String contextId) {
        return indexByName.get(contextId);
    }

    /**
     * Any index other than -1 is read straight from the array, so it is only valid when more than
     * one context was supplied and it lies in 0..size-1.
     */
    public IRDRecordContext getContext(int i) {
        if (i == -1) {
            return defaultContext;
        }
        return contexts[i];
    }

    public IRDRecordContext getDefaultContext() {
        return defaultContext;
    }

    public boolean hasMultipleContexts() {
        return multipleContexts;
    }

    /**
     * Lists the indexed contexts in index order, then appends the default context unless it is one
     * of them (same reference) or null. Example: contexts [A, B] with default B gives [A, B]; with
     * default C gives [A, B, C].
     */
    public IRDRecordContext[] getAllContexts() {
        ArrayList temp = new ArrayList();
        IRDRecordContext defctx = defaultContext;
        if (contexts != null) {
            for (int i = 0; i < contexts.length; i++) {
                if (defctx == contexts[i]) {
                    defctx = null; 
                }
                temp.add(contexts[i]);
            }
        }
        if (defctx != null) {
            temp.add(defctx);
        }
        return (IRDRecordContext[]) temp.toArray(new IRDRecordContext[temp.size()]);
    }

    public String getContextId(int contextId) {
        if (contextId == -1) {
            return defaultContextId;
        }
        return (String) nameByIndex.get(contextId);
    }

    /**
     * Returns the tag from the first context, in index order, that knows the field, or
     * Integer.MIN_VALUE if none does.
     */
    public int getTagByFieldName(String name) {
        int tag = Integer.MIN_VALUE;
        if (contexts != null) {
            for (int i = 0; i < contexts.length; i++) {
                tag = contexts[i].getFieldTag(name);
                if (tag != Integer.MIN_VALUE) {
                    break;
                }
            }
        } else {
            tag = defaultContext.getFieldTag(name);
        }
        return tag;
    }

    /**
     * With several contexts an unknown field yields -1, while with a single context any negative
     * tag throws instead.
     */
    public int getTypeByFieldName(String name) {
        int type = -1;
        if (contexts != null) {
            for (int i = 0; i < contexts.length; i++) {
                int tag = contexts[i].getFieldTag(name);
                if (tag != Integer.MIN_VALUE) {
                    type = contexts[i].getFieldType(tag);
                    break;
                }
            }
        } else {
            int tag = defaultContext.getFieldTag(name);
            if (tag < 0) {
                throw new IllegalArgumentException("Field " + name + " is not registered");
            }
            type = defaultContext.getFieldType(tag);
        }
        return type;
    }
}
