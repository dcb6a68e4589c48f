/*
 * A node in the defaulting tree: a rules container that also has actions, a comment and an
 * optional else rule, and can decide for given data and a default debug mode whether it should
 * run.
 */
package com.zalrizo.util.defaulting.rules;

import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.actions.IDefaulterAction;

public interface IDefaulterRule extends IDefaulterRulesContainer
{
    boolean shouldPerform(IDefaulterDataProvider dataProvider, DebugMode defaultMode) throws DefaulterException;
    
    int getActionCount();
    
    IDefaulterAction getActionAt(int actionIndex);
    
    IDefaulterRule getElseRule();
    
    String getComment();
}
