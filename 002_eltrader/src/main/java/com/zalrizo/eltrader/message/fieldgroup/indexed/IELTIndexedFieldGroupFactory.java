/*
 * Declares creation of a message and of an indexed field group, each from its own metadata.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.message.ELTMessage;

public interface IELTIndexedFieldGroupFactory
{
	ELTMessage createMessage(ELTIndexedMessageMetaData md);

	ELTIndexedFieldGroup createFieldGroup(ELTIndexedFieldGroupMetaData md);
}
