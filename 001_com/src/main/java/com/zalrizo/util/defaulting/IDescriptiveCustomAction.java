/*
 * A custom defaulter action that also supplies a readable description of itself.
 */
package com.zalrizo.util.defaulting;

public interface IDescriptiveCustomAction extends IDefaulterCustomAction {

    String getDescription();

}
