package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.IELTMessagePreprocessorContext;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.value.Value;

/**
 * Preprocessor replaces given @orderSender value with value from @username when
 * {@link ELTMessage} is received.<br>
 * The tags are taken from the preprocessor properties
 * applyUsernameUsernameTag (553 by default) and
 * applyUsernameOrderSenderTag (16500 by default).
 */
public class ELTApplyUsernameMessagePreprocessor extends ELTBaseMessagePreprocessor {

	/**
	 * These defaults hold until configure overrides them from the preprocessor properties.
	 */
	private int usernameTag = 553;
	private int orderSenderTag = 16500;
	private Value username = null;

	@Override
	public void configure(IELTMessagePreprocessorContext context) throws Exception {
		super.configure(context);
		usernameTag = context.getPreprocessorProperties().getAttributeIntegerValue("applyUsernameUsernameTag", usernameTag);
		orderSenderTag = context.getPreprocessorProperties().getAttributeIntegerValue("applyUsernameOrderSenderTag", orderSenderTag);
	}
	
	@Override
	public void preprocessAfterReceiving(ELTMessage message_) {
		// The latest non-null username is remembered across messages, so later messages that lack
		// the tag still get it.
		Value newUsername = message_.getFieldValueIfSet(usernameTag);
		// check if we have new value in message
		if (newUsername != null && !newUsername.isNull()) {
			username = new Value(newUsername);
		}
		// set @username to @orderSender if possible
		if (username != null) {
			// Once any username has been seen, the order-sender field is overwritten on every
			// received message.
			message_.setFieldValue(orderSenderTag, username);
		}
	}
}
