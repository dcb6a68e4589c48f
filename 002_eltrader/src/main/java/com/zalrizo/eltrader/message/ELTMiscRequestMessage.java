/*
 * Request message subtype that adds no members of its own.
 */
package com.zalrizo.eltrader.message;

public class ELTMiscRequestMessage extends ELTRequestMessage {
}
