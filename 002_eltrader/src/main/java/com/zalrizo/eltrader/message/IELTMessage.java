/*
 * Message contract combining field access and subgroup handling, with a shared zero-length array.
 */
package com.zalrizo.eltrader.message;

/**
 * Represents MessageCracker free messages.
 */
public interface IELTMessage extends IELTMessageFields, IELTMessageSubgroupContainer
{
	public static final IELTMessage[] EMPTY_ARRAY = new IELTMessage[0];
}
