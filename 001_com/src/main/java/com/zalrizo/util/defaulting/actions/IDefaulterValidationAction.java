package com.zalrizo.util.defaulting.actions;

/** Defines actions used to validate entity */
public interface IDefaulterValidationAction extends IDefaulterAction
{
}
