package com.zalrizo.report.util.correction;

public interface IRPTSpecCorrectionConstants
{
	/** All types of corrections allowed */
    static final int FULL_CORRECT_MODE = 0;
    /**
     * Adding-fields mode; the other modes carry their own meaning in the comments beside them.
     */
    static final int ADDING_FIELDS_CORRECT_MODE = 1;
    /** Only corrections of removing extra fields from formula are allowed */
    static final int REMOVING_FIELDS_CORRECT_MODE = 2;
    /** Only corrections of correspondence between columns and fields are allowed */
    static final int ONLY_EXISTENCE_CORRECT_MODE = 3;
}
