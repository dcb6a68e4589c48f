/*
 * Holds a report specification as a report name plus an ordered chain of element specs, filled by
 * appending each spec passed to the constructor. Parameter calls are forwarded to the last element
 * spec that implements the parameterized interface. Outgoing event classes come from the last
 * element in the chain, which counts as the updating one. Structure checks first reject a blank
 * report name and then check each element in order; createValidSpec runs the same checks but puts
 * corrected copies in place of failing correctable elements and gathers their problems.
 */
package com.zalrizo.report.chainreport;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementSpecCorrectable;
import com.zalrizo.report.IRPTParameterizedElementSpec;
import com.zalrizo.report.IRPTSpecCorrectionProblem;
import com.zalrizo.report.IRPTSpecCorrectionResult;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractReportSpec;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTSpecCorrectionException;
import com.zalrizo.report.RPTSpecCorrectionResult;
import com.zalrizo.report.util.correction.RPTSpecCorrectionProblemContainer;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.Vector;

public class RPTChainReportSpec
        extends RPTAbstractReportSpec
        implements IRPTElementSpecCorrectable, IRPTParameterizedElementSpec {
    /**
     * Version UID.
     */
    static final long serialVersionUID = 2937450156276225370L;
    /**
     * Element specs in chain order, stored untyped and cast back to IRPTElementSpec on read; index
     * 0 is the first element and the last index is the updating element.
     */
    protected Vector elementSpecs_;

    public RPTChainReportSpec() {
        // The superclass gets a null name, so checkUncorrectablePart rejects this instance as
        // having an empty name; the chain starts empty, so getIndexOfUpdatingElementSpec returns
        // -1.
        super(null);
        elementSpecs_ = new Vector(10);
    }

    /**
     * Constructs report from given parameters.
     * Report name is the non-changeable part of this class.
     */
    public RPTChainReportSpec(String name,
                              IRPTElementSpec[] specs
    ) {
        super(name);
        elementSpecs_ = new Vector(10);
        // Appends in array order, which fixes the chain order; a null array throws
        // NullPointerException here.
        for (IRPTElementSpec spec : specs) {
            addElementSpec(spec);
        }
    }

    /**
     * Copy constructor.
     */
    public RPTChainReportSpec(RPTChainReportSpec report) {
        // getElementSpecs returns a new array, but it holds the same element objects as the
        // source, so the two specs share elements; clone() copies them instead.
        this(report.getReportName(), report.getElementSpecs());
    }

    public void setParameters(IParametersContainer params) {
        // When no element is parameterized, the parameters are ignored without any error.
        IRPTParameterizedElementSpec paramElementSpec = getParameterizedSpec();
        if (paramElementSpec != null)
            paramElementSpec.setParameters(params);
    }

    public String[] getAllParameterNames() {
        IRPTParameterizedElementSpec paramElementSpec = getParameterizedSpec();
        // With no parameterized element the shared empty array is returned, never null.
        return (paramElementSpec != null)
                ? paramElementSpec.getAllParameterNames() : EmptyArrays.STRING_ARRAY;
    }

    public Value getParameterValue(String paramName) {
        IRPTParameterizedElementSpec paramElementSpec = getParameterizedSpec();
        return (paramElementSpec != null)
                ? paramElementSpec.getParameterValue(paramName) : null;
    }

    protected IRPTParameterizedElementSpec getParameterizedSpec() {
        // Searches from the end, so if parameterized elements sit at indexes 1 and 3, the one at 3
        // gets every parameter call.
        return findLastElementSpecOfClass(IRPTParameterizedElementSpec.class);
    }

    /**
     * Adds event classes which the element will initiate.
     * Besides the inherited ones, these are the outgoing event classes
     * of the updating element spec.
     */
    protected void addOutgoingEventClasses(ArrayList res, IRPTStateQuery query) {
        // Inherited event classes go in first, then the updating element's classes are merged in
        // after them.
        super.addOutgoingEventClasses(res, query);
        int index = getIndexOfUpdatingElementSpec();
        // For an empty chain the index is -1 and only the inherited classes are reported.
        Class eventClasses[] = (index >= 0) ? getElementSpecAt(index).getOutgoingEventClasses(query) : new Class[0];
        for (Class c : eventClasses) {
            // Skips classes already present, so a class that is both inherited and emitted by the
            // updating element appears once.
            if (!res.contains(c)) {
                res.add(c);
            }
        }
    }

    public int getIndexOfUpdatingElementSpec() {
        // For an empty chain this yields -1, so callers must check it before passing it to
        // getElementSpecAt.
        return getElementSpecCount() - 1;
    }

    protected void addElementSpec(IRPTElementSpec elementSpec) {
        elementSpecs_.addElement(elementSpec);
    }

    public int getElementSpecCount() {
        return elementSpecs_.size();
    }

    public IRPTElementSpec[] getElementSpecs() {
        IRPTElementSpec[] res = new IRPTElementSpec[getElementSpecCount()];
        for (int i = 0; i < getElementSpecCount(); i++) {
            res[i] = getElementSpecAt(i);
        }
        return res;
    }

    public IRPTElementSpec getElementSpecAt(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to count-1.
        return (IRPTElementSpec)elementSpecs_.elementAt(index);
    }

    public int getIndexOfElementSpec(IRPTElementSpec spec) {
        // Matches by equals, returning the first equal element's index, or -1 when there is none.
        return elementSpecs_.indexOf(spec);
    }

    /**
     * @return Last element of given class.
     */
    public <T extends IRPTElementSpec> T findLastElementSpecOfClass(Class<T> specClass) {
        IRPTElementSpec spc = null;
        for (int i = getElementSpecCount() - 1; i >= 0; i--) {
            IRPTElementSpec spc2 = getElementSpecAt(i);
            // isAssignableFrom also accepts subclasses and implementing classes, so an interface
            // such as IRPTParameterizedElementSpec matches any element that implements it.
            if (specClass.isAssignableFrom(spc2.getClass())) {
                spc = spc2;
                break;
            }
        }
        // Unchecked cast; returns null when no element matches.
        return (T)spc;
    }

    public boolean equals(Object o) {
        if (o instanceof RPTChainReportSpec) {
            RPTChainReportSpec thatReportSpec = (RPTChainReportSpec)o;
            int cnt = getElementSpecCount();
            // Names are compared before counts and counts before elements, so a length mismatch
            // returns false without comparing any element; this spec's name must be non-null.
            if (getReportName().equals(thatReportSpec.getReportName())
                    &&
                    thatReportSpec.getElementSpecCount() == cnt) {
                // Order matters: the same elements in a different order make the specs unequal.
                for (int i = 0; i < cnt; i++) {
                    if (!getElementSpecAt(i).equals(thatReportSpec.getElementSpecAt(i)))
                        return false;
                }
                return true;
            } else return false;
        } else return false;
    }

    public Object clone() {
        IRPTElementSpec[] clonedSpecs = new IRPTElementSpec[elementSpecs_.size()];
        for (int i = 0; i < clonedSpecs.length; i++) {
            // Each element is cloned, so the copy shares no element objects with this spec.
            clonedSpecs[i] = (IRPTElementSpec)getElementSpecAt(i).clone();
        }
        RPTChainReportSpec copy = new RPTChainReportSpec(getReportName(), clonedSpecs);
        // The constructor sets only the name and elements, so this spec's meta info is carried
        // over separately.
        copy.setMetaInfo(this);
        return copy;
    }

    /**
     * Checks non-correctable part of specification only.
     */
    protected void checkUncorrectablePart()
            throws RPTElementStructureException {
        // A null, empty or whitespace-only name such as "  " fails; createValidSpec cannot repair
        // this part.
        if (getReportName() == null || getReportName().trim().isEmpty()) {
            throw RPTElementStructureException.createReportNameIsEmpty();
        }
    }

    public void checkStructure()
            throws RPTElementStructureException {
        checkUncorrectablePart();
        // Stops at the first element whose check throws, so later elements go unchecked.
        for (int i = 0, cnt = getElementSpecCount(); i < cnt; i++) getElementSpecAt(i).checkStructure();
    }

    public IRPTSpecCorrectionResult createValidSpec()
            throws RPTSpecCorrectionException {
        try {
            checkUncorrectablePart();
        } catch (RPTElementStructureException e) {
            throw new RPTSpecCorrectionException(e);
        }
        RPTSpecCorrectionProblemContainer problems = new RPTSpecCorrectionProblemContainer();
        int cnt = getElementSpecCount();
        // Position i receives either the original element, if it passed, or its corrected
        // replacement, so the chain order is kept.
        IRPTElementSpec newSpecs[] = new IRPTElementSpec[cnt];
        for (int i = 0; i < cnt; i++) {
            IRPTElementSpec subSpec = getElementSpecAt(i);
            try {
                subSpec.checkStructure();
                // Valid elements are reused as they are, so the corrected report shares them with
                // this one.
                newSpecs[i] = subSpec;
            } catch (RPTElementStructureException e) {
                if (subSpec instanceof IRPTElementSpecCorrectable) {
                    IRPTElementSpecCorrectable correctableSpec = (IRPTElementSpecCorrectable)subSpec;
                    // The corrected element replaces the failing one, and its problems are added
                    // to the combined result.
                    IRPTSpecCorrectionResult res = correctableSpec.createValidSpec();
                    newSpecs[i] = res.getCorrectedSpec();
                    problems.addAllProblems(res.getProblems());
                } else {
                    // One invalid element that cannot correct itself aborts the whole correction,
                    // and the problems already gathered are dropped.
                    throw new RPTSpecCorrectionException(e);
                }
            }
        }
        // A new spec is built, so this one stays unchanged even when elements were corrected.
        RPTChainReportSpec correctedReportSpec = new RPTChainReportSpec(getReportName(), newSpecs);
        correctedReportSpec.setMetaInfo(this);
        return new RPTSpecCorrectionResult(correctedReportSpec, problems.getAllProblems());
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Report Specification\n");
        sb.append("Name: ").append(getReportName()).append("\n");
        sb.append("Elements:\n");
        for (int i = 0, cnt = getElementSpecCount(); i < cnt; i++) {
            sb.append(getElementSpecAt(i).toString()).append('\n');
        }
        sb.append("Original resource:").append(getMetaValue("originalResource")).append("\n");
        return sb.toString();
    }

}
