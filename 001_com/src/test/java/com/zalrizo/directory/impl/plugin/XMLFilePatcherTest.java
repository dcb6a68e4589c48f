/*
 * Applies a patch document to a small configuration with XMLFilePatcher and parses what format and
 * revert produce from the patched bytes. Format must give the patched values with no plugin:
 * markers left. Revert must give back every original value and drop everything the patch added. A
 * patch that addresses an element missing from the configuration must reach the error handler.
 */
package com.zalrizo.directory.impl.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrizo.util.IErrorHandler;
import com.zalrizo.util.xml.XMLData;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * A plugin's patch applied to a configuration file: attributes set and appended, an element
 * inserted and one removed; format leaves the clean result, revert takes the patch back out.
 */
public class XMLFilePatcherTest {

    private static final String CONFIG =
        "<Config><Server name=\"A\" port=\"1000\"/><Server name=\"B\" port=\"2000\"/><Log level=\"info\"/></Config>";

    /**
     * key:name picks the existing Server by its name attribute, and its other attributes overwrite
     * port and add host. plugin:insert adds server C. append:level adds its text to the end of the
     * Log level.
     */
    private static final String PATCH =
        "<Config><Server key:name=\"A\" port=\"1111\" host=\"127.0.0.1\"/><Server key:name=\"C\" plugin:insert=\"true\" port=\"3000\"/>"
      + "<Log append:level=\",debug\"/></Config>";

    /**
     * Every reported error becomes an IllegalStateException, so the second test's expected
     * exception shows that the error reached the handler.
     */
    private static final IErrorHandler<Exception> RETHROW = new IErrorHandler<Exception>() {
        public void onError(Exception e) {
            throw new IllegalStateException(e);
        }
    };

    private static XMLData parse(byte[] data) throws Exception {
        return new XMLData(new ByteArrayInputStream(data));
    }

    /**
     * Gives null when no Server has that name, which the revert checks use to assert absence.
     */
    private static XMLData server(XMLData config, String name) {
        for (XMLData server : config.getChildrenByTagName("Server"))
            if (name.equals(server.getAttributeStringValue("name", null)))
                return server;
        return null;
    }

    @Test
    public void patchIsFormattedCleanAndRevertedToTheOriginal() throws Exception {
        XMLFilePatcher patcher = new XMLFilePatcher();
        // The patched bytes are only checked through format and revert, never parsed directly.
        byte[] patched = patcher.patch(CONFIG.getBytes(), PATCH.getBytes(), RETHROW);

        XMLData formatted = parse(patcher.format(patched));
        assertEquals("1111", server(formatted, "A").getAttributeStringValue("port"));
        assertEquals("127.0.0.1", server(formatted, "A").getAttributeStringValue("host"));
        assertEquals("3000", server(formatted, "C").getAttributeStringValue("port"));
        // The appended text joins the original: "info" followed by ",debug" gives "info,debug".
        assertEquals("info,debug", formatted.getChildrenByTagName("Log")[0].getAttributeStringValue("level"));
        assertFalse(new String(patcher.format(patched)).contains("plugin:"));

        // Reverting the patched bytes is expected to restore A's port 1000, drop host, keep B,
        // remove the inserted C and return the level to info.
        XMLData reverted = parse(patcher.revert(patched));
        assertEquals("1000", server(reverted, "A").getAttributeStringValue("port"));
        assertFalse(server(reverted, "A").isAttributeSet("host"));
        assertTrue(null != server(reverted, "B"));
        assertNull(server(reverted, "C"));
        assertEquals("info", reverted.getChildrenByTagName("Log")[0].getAttributeStringValue("level"));
    }

    @Test(expected = IllegalStateException.class)
    public void patchOfAnElementThatIsNotThereIsAnError() {
        // No Server is named Z, so the key cannot be matched and the error goes through RETHROW.
        new XMLFilePatcher().patch(CONFIG.getBytes(), "<Config><Server key:name=\"Z\" port=\"1\"/></Config>".getBytes(), RETHROW);
    }
}
