/*
 * Holds statistics for a chain report together with a list of child statistics objects added one
 * at a time. reset() resets this object's own values through the superclass and then each child,
 * but keeps the list; resetElementStatistics empties the list without resetting anything. The
 * tab-separated header and data methods, and toString, build their text from this object's own
 * values followed by the children's, and the tab-separated methods cast every child to
 * RPTDefaultElementStats.
 */
package com.zalrizo.report.chainreport;

import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.RPTDefaultElementStats;
import com.zalrizo.report.util.RPTUtilityFunctions;

import java.util.ArrayList;

/**
 * <p>Report statistics, containing statistics on all subelements.</p>
 */
public class RPTChainReportStats extends RPTDefaultElementStats
{

    private static final long serialVersionUID = 1L;
    /**
     * Child statistics in insertion order, stored untyped and cast back to IRPTElementStats on
     * read.
     */
    private ArrayList elementStatistics = new ArrayList();

    protected final void addElmentStatistics(IRPTElementStats elementStatistics)
    {
        this.elementStatistics.add(elementStatistics);
    }

    protected final void resetElementStatistics()
    {
        // Drops the children without resetting them, whereas reset() keeps them and resets each
        // one.
        elementStatistics.clear();
    }

    public void reset()
    {
        super.reset();
        for (int i = 0, cnt = getElementStatisticsCount(); i < cnt; i++)
        {
            IRPTElementStats stats = getElementStatisticsAt(i);
            stats.reset();
        }
    }

    public final int getElementStatisticsCount()
    {
        return elementStatistics.size();
    }

    public final IRPTElementStats getElementStatisticsAt(int index)
    {
        return (IRPTElementStats)elementStatistics.get(index);
    }

    public String getTabSeparatedStatHeader()
    {
        // Keeps the longest child header instead of joining them, so with child headers of 10 and
        // 25 characters only the 25-character one is used; with no children the result is just
        // "Type\tSub".
        String subHeader = "";
        for (int i = 0, cnt = getElementStatisticsCount(); i < cnt; i++)
        {
            // A child that is not RPTDefaultElementStats causes a ClassCastException here.
            String stats = ((RPTDefaultElementStats)getElementStatisticsAt(i)).getTabSeparatedStatHeader();
            if (stats.length() > subHeader.length())
                subHeader = stats;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("Type\tSub");
        sb.append(subHeader);
        return sb.toString();
    }

    public String getTabSeparatedStatData()
    {
        StringBuffer sb = new StringBuffer();
        // The row starts with this element's type and its own data, and each child's data follows.
        sb.append(getElementType()).append("\t");
        sb.append(super.getTabSeparatedStatData());
        for (int i = 0, cnt = getElementStatisticsCount(); i < cnt; i++)
        {
            IRPTElementStats stats = getElementStatisticsAt(i);
            // Each child's part is prefixed with this object's element type, not the child's own
            // type.
            sb.append(getElementType()).append("\t");
            sb.append(((RPTDefaultElementStats)stats).getTabSeparatedStatData());
        }
        return sb.toString();
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, cnt = getElementStatisticsCount(); i < cnt; i++)
        {
            sb.append('\n');
            IRPTElementStats stats = getElementStatisticsAt(i);
            sb.append(stats);
        }
        // Each child block starts on a new line and is indented by four spaces under the
        // subelement heading.
        return super.toString() + "\n  Subelement statistics:" + RPTUtilityFunctions.indentString(sb.toString(), "    ");
    }

    /**
     * Used for testing.
     */
    public static void main(String[] args)
    {
        // Two default children are enough to show how toString nests the child blocks.
        RPTChainReportStats stats = new RPTChainReportStats();
        stats.addElmentStatistics(new RPTDefaultElementStats());
        stats.addElmentStatistics(new RPTDefaultElementStats());
        System.out.println("\n" + stats);
    }

}
