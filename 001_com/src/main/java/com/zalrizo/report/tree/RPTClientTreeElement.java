/*
 * Client-side variant of the targeted tree element: it plugs in RPTClientTreeBuilder,
 * RPTClientTreeNodeFactory and a tree whose per-level data is RPTClientTreeLevelData, and exposes
 * a creator that builds it from an RPTClientTreeElementSpec. getPreferredSourceEventContext
 * describes which levels and fields it wants from its source, one level context per grouper id in
 * the spec's grouper order.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.tree.event.RPTTreeEventContext;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeElement;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;

/**
 A client-side tree element.
 */
public class RPTClientTreeElement extends RPTTargetedTreeElement
{
	/**
	 * Shared by every caller of getDefaultElementCreator; it pairs this element class with
	 * RPTClientTreeElementSpec so a report can construct the element from that spec type.
	 */
	private static IRPTElementCreator defaultElementCreator =
        new RPTAbstractElementCreator()
    {
      public Class getElementClass()
      {
        return RPTClientTreeElement.class;
      }

      public Class getElementSpecClass()
      {
        return RPTClientTreeElementSpec.class;
      }

			// The spec is cast without a check, so a spec of another class fails with
			// ClassCastException; a structure error from the constructor is rethrown wrapped in
			// RPTReportCreationException.
			public IRPTElement createReportElement(IRPTElementSpec spec)
        throws RPTReportCreationException
			{
          try
			    {
					return new RPTClientTreeElement((RPTClientTreeElementSpec) spec);
          }
          catch(RPTElementStructureException e)
          {
            throw new RPTReportCreationException(e);
          }
			}

    };
    public static IRPTElementCreator getDefaultElementCreator()
    {
        return defaultElementCreator;
    }
    
    public RPTClientTreeElement(RPTClientTreeElementSpec spec)
      throws RPTElementStructureException
    {
      super(spec);
    }
    
    public RPTClientTreeElementSpec getClientTreeSpec()
    {
        return (RPTClientTreeElementSpec) spec_;
    }
    
    protected IRPTTreeBuilder createDefaultTreeBuilder()
    {
      return new RPTClientTreeBuilder();
    }

    protected IRPTNodeFactory createNodeFactory(RPTTreeElementSpec treeSpec)
    {
        return new RPTClientTreeNodeFactory();
    }

    /**
     * The anonymous subclass only swaps the level data, and its cast assumes the tree spec passed
     * in is an RPTClientTreeElementSpec.
     */
    protected RPTTree createTree(RPTTreeElementSpec treeSpec, RPTNode root)
    {
        return new RPTTree(treeSpec, root)
        {
            protected RPTTreeLevelData createLevelData(
                RPTTreeElementSpec treeSpec, int level, RPTTreeLevelData parentLevelData)
            {
                return new RPTClientTreeLevelData((RPTClientTreeElementSpec)treeSpec, level, parentLevelData);
            }
        };
    }

    /**
     * The result lists exactly the spec's grouper ids in order, so a buffered event built with
     * this context passes the builder's level check and leaves adjustBufferedEvent no levels to
     * drop.
     */
    public IRPTEventContext getPreferredSourceEventContext()
    {
        RPTClientTreeElementSpec treeSpec = getClientTreeSpec();
        Object[] levelIds = treeSpec.getGrouperIds();
        
        IRPTNodeContext[] levelContexts = new IRPTNodeContext[levelIds.length];
        
        for(int i = 0; i < levelIds.length; i++)
        {
            RPTClientTreeLevelSpec levelSpec = (RPTClientTreeLevelSpec) treeSpec.getLevelSpec(levelIds[i]);
            
            IFieldsMetaData fieldsMetaData = treeSpec.getFieldsMetaData(levelIds[i]);
            
            // We create node contexts for all fields excluding local fields.
            Object[] fieldIds =
                UtilityFunctions.excludeFromArray(levelSpec.getFieldIdentifiers(), levelSpec.getLocalFieldIdentifiers(treeSpec));
            
            // Types are looked up for each remaining field by index; for level fields {a, b, c}
            // with local field c, fieldIds is {a, b} and types holds two entries in that order.
            int[] types = new int[fieldIds.length];
            
            for(int j = 0; j < types.length; j++)
                types[j] = fieldsMetaData.getFieldMetaDataById(fieldIds[j]).getType();
            
            levelContexts[i] = new LevelContext(levelIds[i], fieldIds, types);
        }
        
        return new RPTTreeEventContext(levelContexts);
    }
    
    /**
     * Serializable record context tagged with the level it describes; initialize comes from
     * RPTRecordContext and takes the field ids and their types as arrays matched by index.
     */
    static class LevelContext extends RPTRecordContext implements IRPTNodeContext
    {
        private static final long serialVersionUID = 1L;
        
        private Object levelIdentifier;
        
        public LevelContext(Object levelIdentifier, Object[] fieldIdentifiers, int[] fieldTypes)
        {
          this.levelIdentifier = levelIdentifier;
          initialize(fieldIdentifiers, fieldTypes);
        }
        
        public Object getLevelIdentifier()
        {
          return levelIdentifier;
        }
    }
}
