package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTReportCreationException;

/** 
 *  Grouping tree element built from a {@link RPTGroupingTreeElementSpec}.
 *    
 *      @see RPTGroupingTreeElementSpec */
public class RPTGroupingTreeElement extends RPTRecordGroupingTreeElement {
  /** Default element creator for {@link RPTGroupingTreeElement} and {@link RPTGroupingTreeElementSpec}s. */
  private static IRPTElementCreator defaultElementCreator = new RPTAbstractElementCreator() {
    @Override
    public Class getElementClass() {
      // The creator reports this element class and its spec class, so it can be matched by either
      // one.
      return RPTGroupingTreeElement.class;
    }
    @Override
    public Class getElementSpecClass() {
      return RPTGroupingTreeElementSpec.class;
    }
    @Override
    public IRPTElement createReportElement(IRPTElementSpec spec) throws RPTReportCreationException {
      try {
        // The cast throws ClassCastException for any spec that is not a
        // RPTGroupingTreeElementSpec.
        return new RPTGroupingTreeElement((RPTGroupingTreeElementSpec) spec);
      } catch (RPTElementStructureException e) {
        // The structure error is wrapped so that the creator throws only the exception declared by
        // the creation interface.
        throw new RPTReportCreationException(e);
      }
    }
  };

  /** Returns the {@link IRPTElementCreator} for creating {@link RPTGroupingTreeElement}s and
   *    {@link RPTGroupingTreeElementSpec}s.
   *    @return Creator of {@link RPTGroupingTreeElement}s and {@link RPTGroupingTreeElementSpec}s. */
  public static IRPTElementCreator getDefaultElementCreator() {
    // A single creator instance is shared by all callers; it holds no state.
    return defaultElementCreator;
  }


  /** Creates a new instance of a standard grouping tree.
   *    @param spec Specification of the tree element.
   * @throws RPTElementStructureException required by base class */
  public RPTGroupingTreeElement(RPTGroupingTreeElementSpec spec)
  throws RPTElementStructureException {
    // Structure checks happen in the base constructor, which is why it can throw
    // RPTElementStructureException.
    super(spec);
  }

  /** Returns a default tree builder for this element. The default implementation creates a new instance
   *    of {@link RPTGroupingTreeBuilder}.
   *    @return  The default tree builder for this element. */
  @Override
  protected IRPTTreeBuilder createDefaultTreeBuilder() {
    // Subclasses override this to supply a different builder for the same spec type.
    return new RPTGroupingTreeBuilder();
  }

}
