package com.zalrizo.recorddata;

import com.zalrizo.util.string.SimpleSplitUnite;
import com.zalrizo.util.string.SplitUniteHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class RDAggrFromUtil {

    public static final String DFLT_AGGR_FROM = "AggrFrom";

    /**
     * Splits or joins "facility:record" pairs, with backslash as the escape so names may contain
     * ':' or ','.
     */
    public static final SplitUniteHelper SplitUnite0_ = new SplitUniteHelper(new SimpleSplitUnite(':', '\\'));
    /**
     * Splits or joins the comma-separated list of pairs.
     */
    public static final SplitUniteHelper SplitUnite1_ = new SplitUniteHelper(new SimpleSplitUnite(',', '\\'));

    /**
     * <p>Gets the value of the "AggrFrom" field for the given record.</p>
     * <p>The record is accessed while synchronized on <code>lock2lock</code>.</p>
     * 
     * @param record
     *            Must not be <code>null</code>
     * @param lock2lock
     *            Object to be locked on to access the record
     * @param fieldName
     *            Name of the field to be retrieved
     *            
     * @return <code>null</code> if no non-numeric field named <code>fieldName</code> was present.
     */
    public static String getAggrFromField(IRDRecord record, final Object lock2lock, final String fieldName) {
        String            res = null;
        
        synchronized (lock2lock) {
            IRDRecordContext recCtxt = record.getContext();

            if (null != recCtxt) {
                int fieldIx = recCtxt.getFieldIndex(fieldName);
                // A missing field (negative index) or a numeric one yields null rather than an
                // error.
                if (0 <= fieldIx && !recCtxt.isFieldNumericAt(fieldIx)) {
                    res = record.getStringFieldValueAt(fieldIx);
                }
            }
        }
        
        return res;
    }

    /**
     * <p>Sets the value of the "AggrFrom" field for the given record.</p>
     * <p>The record is accessed while synchronized on <code>lock2lock</code>.</p>
     * 
     * @param record
     *            Must not be <code>null</code>
     * @param lock2lock
     *            Object to be locked on to access the record
     * @param fieldName
     *            Name of the field to be set
     */
    public static void setAggrFromField(IRDRecord record, final Object lock2lock, final String fieldName, String aggrFrom) {
        synchronized (lock2lock) {
            IRDRecordContext recCtxt = record.getContext();

            if (null != recCtxt) {
                int fieldIx = recCtxt.getFieldIndex(fieldName);
                // The write is silently skipped when the field is missing or numeric.
                if (0 <= fieldIx && !recCtxt.isFieldNumericAt(fieldIx)) {
                    record.setStringFieldValueAt(fieldIx, aggrFrom);
                }
            }
        }
    }

    /**
     * Unite input qualified names into a single standard string.
     * <p>Each qualified name is written as its facility name and record name separated by a colon. Qualified names are separated by a comma character.</p>
     */
    public static String uniteAggrFrom(Collection<? extends QualifiedRecordName> quals) {
        return uniteAggrFrom(quals, new StringBuilder()).toString();
    }

    /**
     * Unite input qualified names into a single standard string.
     * <p>Each qualified name is written as its facility name and record name separated by a colon. Qualified names are separated by a comma character.</p>
     */
    public static StringBuilder uniteAggrFrom(Collection<? extends QualifiedRecordName> quals, StringBuilder output) {
        // The buffers are reused on every pass to avoid a new allocation per name; e.g.
        // {(F1,A),(F2,B)} becomes "F1:A,F2:B".
        List<String>  sb0  = new ArrayList<String>(2);
        List<String>  sb1  = new ArrayList<String>(quals.size());
        StringBuilder sb00 = new StringBuilder();
        
        for (QualifiedRecordName qual : quals) {
            sb00.setLength(0);
            sb0.clear();
            sb0.add(qual.getFacilityName());
            sb0.add(qual.getRecordName());
            sb1.add(SplitUnite0_.unite(sb0, sb00).toString());
        }
        
        return SplitUnite1_.unite(sb1, output);
    }

    /**
     * Split a string with a value of the field named <code>DFLT_AGGR_FROM</code> into standard pieces.
     * 
     * @see RDAggrFromUtil#DFLT_AGGR_FROM
     */
    public static ArrayList<QualifiedRecordName> splitAggrFrom(String aggrFrom) {
        return splitAggrFrom(aggrFrom, new ArrayList<QualifiedRecordName>());
    }

    /**
     * Split a string with a value of the field named <code>DFLT_AGGR_FROM</code> into standard pieces.
     * 
     * @see RDAggrFromUtil#DFLT_AGGR_FROM
     */
    public static <C extends Collection<? super QualifiedRecordName>> C splitAggrFrom(String aggrFrom, C output) {
        List<String> sb1 = SplitUnite1_.split(aggrFrom);
        List<String> sb0 = new ArrayList<String>();
        for (String sb : sb1) {
            sb0.clear();
            SplitUnite0_.split(sb, sb0);
            // Pieces without both a facility and a record name are dropped without notice.
            if (sb0.size() >= 2) {
                output.add(new QualifiedRecordName(sb0.get(0), sb0.get(1)));
            }
        }
        return output;
    }

    /**
     * Represents the fully qualified name of a record.
     */
    public static class QualifiedRecordName {
        private final String facilityName;
        private final String recordName;

        public QualifiedRecordName(String facilityName, String recordName) {
            this.facilityName = Objects.requireNonNull(facilityName, "facilityName");
            this.recordName   = Objects.requireNonNull(recordName, "recordName");
        }
        
        public String getFacilityName() {
            return facilityName;
        }
        
        public String getRecordName() {
            return recordName;
        }

        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            // The XOR hash makes (a,b) and (b,a) collide; equals still tells them apart.
            return facilityName.hashCode() ^ recordName.hashCode();
        }

        /** {@inheritDoc} */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof QualifiedRecordName) {
                QualifiedRecordName castObj = (QualifiedRecordName) obj;
                return recordName.equals(castObj.recordName) && facilityName.equals(castObj.facilityName);
            }
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return facilityName + ':' + recordName;
        }
    }
}
