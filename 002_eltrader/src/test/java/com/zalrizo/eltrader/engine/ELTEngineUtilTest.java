package com.zalrizo.eltrader.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTFieldGroupXMLConverter;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.LogFacilityManager;
import com.zalrizo.util.xml.XMLData;

/**
 * ELTEngineUtil's main: the fields that a new order single may not hold are removed from a field
 * group read from XML. Run from the module folder.
 */
public class ELTEngineUtilTest {

    /**
     * A path relative to the working directory; it only resolves when run from the module folder.
     */
    private static final String RES = "file://src/test/resources/com/zalrizo/eltrader/engine/";

    /**
     * Writes a FIXMetaData.xml into a new folder in target that names the FIX 4.2 metadata of the
     * config folder; the engine writes its supersets beside it. With fix41 the metadata also has a
     * FIX.4.1 version (the FIXML converter's), here of the same FIX 4.2 files.
     *
     * @return the resource name of the FIXMetaData.xml
     */
    public static String writeFixMetaData(boolean fix41) throws IOException {
        // Works both from the module folder and from its parent.
        File configDir = new File("config").exists() ? new File("config") : new File("002_eltrader/config");
        String config = "file://" + configDir.getAbsolutePath() + "/";
        // A new folder under target on every call, created along with target if missing. The
        // superset files the engine writes of different runs do not mix.
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "elt");
        String res = "file://" + dir.toAbsolutePath() + "/";
        // Only the two superset resources point into the new folder; the rest are read from the
        // config folder.
        Files.write(dir.resolve("FIXMetaData.xml"), ("<FIXMetaData latestVersion='FIX.4.2'"
                + " fieldsResource='" + res + "FIXFieldsSuperset.xml' messagesResource='" + res + "FIXMessagesSuperset.xml'"
                + " messagesInfoResource='" + config + "FIXMessagesInfo.xml' userDefinedMessagesResource='" + config + "FIXUserDefinedMessages.xml'"
                + " userDefinedFieldsResource='" + config + "FIXUserDefinedFields.xml'>"
                + "<ProtocolVersion version='FIX.4.2' fieldsResource='" + config + "FIX42Fields.xml' messagesResource='" + config + "FIX42Messages.xml'/>"
                + (fix41 ? "<ProtocolVersion version='FIX.4.1' fieldsResource='" + config + "FIX42Fields.xml' messagesResource='" + config + "FIX42Messages.xml'/>" : "")
                + "</FIXMetaData>").getBytes(StandardCharsets.UTF_8));
        return res + "FIXMetaData.xml";
    }

    /**
     * The start of the tools' mains (GlobalSystem.initialize, then ELTSystem.initialize()) behind
     * ELTSystem's licence checks: the steps of ELTSystem.initialize() for a process without an
     * Engine section, up to the checks, which are not run. The FIX 4.2 metadata is that of the
     * config folder (see writeFixMetaData).
     *
     * @param type the bootstrap section (the -type of the main)
     * @param fixmlDtdResource the FIXML index of the ELTSystem section, or null; with an index the
     *        metadata also has a FIX.4.1 version
     */
    public static void initializeBehindLicenceCheck(String type, String fixmlDtdResource) throws Exception {
        String metaData = writeFixMetaData(fixmlDtdResource != null);
        // The section named by type holds the ELTSystem element, as
        // GlobalSystem.initialize(bootstrap, type) looks it up.
        XMLData bootstrap = XMLData.valueOf("<Bootstrap><" + type + "><ELTSystem logFacilityName='engine'"
                + " fixMetaDataResource='" + metaData + "' defaultProtocolVersion='FIX.4.2'"
                + (fixmlDtdResource == null ? "" : " fixmlDtdResource='" + fixmlDtdResource + "'") + "/></" + type + "></Bootstrap>");

        GlobalSystem.initialize(bootstrap, type);
        // "engine" is the logFacilityName given in the bootstrap.
        ELTSystem.setLogFacility(LogFacilityManager.getLogFacility("engine"));
        ELTSystem.initMetadata();
        // The empty document stands for the absent Engine section.
        ELTSystem.initialize(new Configurator(GlobalSystem.getConfigProperties()), XMLData.EMPTY_DOCUMENT, true);
        ELTSystem.protocol().setDefaultVersion("FIX.4.2");
    }

    @BeforeClass
    public static void setUp() throws Exception {
        initializeBehindLicenceCheck("ELTVEngineConfigViewComponent", null);
    }

    @AfterClass
    public static void tearDown() {
        // Uninitialized after each class, so the next test class can initialize again.
        GlobalSystem.uninitialize();
    }

    @Test
    public void removesTheFieldsThatTheMessageTypeDoesNotHold() throws Exception {
        ELTFieldGroup fieldGroup = ELTFieldGroupXMLConverter.convertXMLDataToFieldGroup(
                new XMLData(RES + "order-with-report-fields.xml"));

        // The removed field names come back in field order; all other fields stay untouched.
        String[] removed = ELTEngineUtil.removeUnsatisfactoryFields(fieldGroup, ELT.MSGTYPE_ORDER_SINGLE, "FIX.4.2");

        assertArrayEquals(new String[] {"OrdStatus", "ExecID"}, removed);
        assertNull(fieldGroup.getFieldIfSet(39));
        assertNull(fieldGroup.getFieldIfSet(17));
        assertEquals("ORD1", fieldGroup.getFieldValue(11).stringValue());
        assertEquals(12.5, fieldGroup.getFieldValue(44).doubleValue(), 0);
        assertEquals(6, fieldGroup.getFieldCount());
    }
}
