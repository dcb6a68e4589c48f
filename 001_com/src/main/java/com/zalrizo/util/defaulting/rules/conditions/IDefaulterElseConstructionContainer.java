/*
 * Declares a marker interface with no methods, so implementing it adds no behaviour.
 */
package com.zalrizo.util.defaulting.rules.conditions;

public interface IDefaulterElseConstructionContainer {
}
