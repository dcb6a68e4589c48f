/*
 * Trade request subtype that declares no members of its own.
 */
package com.zalrizo.eltrader.message;

public class ELTNewOrderList extends ELTTradeRequestMessage {
    // TODO: Implement
}
