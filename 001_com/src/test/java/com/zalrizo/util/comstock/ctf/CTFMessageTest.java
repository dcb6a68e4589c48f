package com.zalrizo.util.comstock.ctf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A request goes on the wire as its fields in the given order, tag=value joined with '|'.
 */
public class CTFMessageTest {

    @Test
    public void everyTokenOfSelectUserTokensIsSent() {
        CTFMessage message = CTFMessageFactory.createSelectUserTokens(7, new int[] {1, 2});
        // Tag 5035 is repeated once per token, in array order, before 5026 with 7.
        assertEquals("5022=SelectUserTokens|5035=1|5035=2|5026=7", new String(message.toByteArray()));
    }
}
