/*
 * Supplies the tree level identifier that a tree trigger spec carries.
 */
package com.zalrizo.report.trigger.util.tree;

public interface IRPTTreeTriggerSpec {

    Object getLevelIdentifier();
}
