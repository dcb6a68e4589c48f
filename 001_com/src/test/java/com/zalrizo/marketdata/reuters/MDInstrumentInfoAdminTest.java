/*
 * Writes three inputs: a properties file of record field values, a providers list naming the
 * nested RecordsFromFile provider, and a bootstrap whose GlobalSystem has a FILE directory and a
 * Reuters record facility. It then runs MDInstrumentInfoAdmin -addOption in a child JVM and reads
 * back instruments.xml from that directory. The child finds the values through the -Drecords.file
 * system property, which RecordsFromFile reads in its constructor. The first test checks the
 * option entries in the written list. The second gives no record facility and checks that an
 * existing entry stays in the file.
 */
package com.zalrizo.marketdata.reuters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrizo.recorddata.DummyRDProvider;
import com.zalrizo.recorddata.IRDRecord;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tool run as its main in a fresh process, on a facility whose provider fills the records
 * (underlying, option chain records linked through field 1139, options) only after they are
 * subscribed: the option entry of the instrument list gets every option of the chains.
 */
public class MDInstrumentInfoAdminTest
{
    /**
     * Fills a subscribed record from "name.tag=value" lines of the file in -Drecords.file.
     */
    public static class RecordsFromFile extends DummyRDProvider
    {
        /**
         * Keys are "recordName.tag", e.g. "IBMA150C.1137" with the value "150.0".
         */
        private final Properties values = new Properties();

        public RecordsFromFile() throws Exception
        {
            // The constructor throws if records.file is unset or cannot be opened;
            // try-with-resources closes the stream either way.
            try (FileInputStream in = new FileInputStream(System.getProperty("records.file")))
            {
                values.load(in);
            }
        }

        @Override
        public void subscribe(IRDRecord record)
        {
            // A subscribed record is filled at once by routing through invokeOnRecordUpdate with a
            // null update, so no values exist before subscription.
            invokeOnRecordUpdate(record, null);
        }

        @Override
        protected void onRecordUpdate(IRDRecord record, Object update)
        {
            // Every key is scanned for each update; the dot in the prefix keeps record "IBM" from
            // matching "IBMA150C.1136", because that key does not start with "IBM.".
            for (String key : values.stringPropertyNames())
            {
                if (key.startsWith(record.getName() + "."))
                {
                    // The tag is the text after the name and its dot, even when the name itself
                    // holds dots: for record "0#IBM*.A", key "0#IBM*.A.1139" yields "1139".
                    int tag = Integer.parseInt(key.substring(record.getName().length() + 1));
                    String value = values.getProperty(key);
                    // Tags 1136, 1137 and 1138 are set as int, double and long to match the types
                    // the bootstrap declares for them; every other tag is set as a string.
                    if (tag == 1136)
                        setFieldValue(record, tag, Integer.parseInt(value));
                    else if (tag == 1137)
                        setFieldValue(record, tag, Double.parseDouble(value));
                    else if (tag == 1138)
                        setFieldValue(record, tag, Long.parseLong(value));
                    else
                        setFieldValue(record, tag, value);
                }
            }
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 into the temporary folder's root and returns the file.
     */
    private File write(String name, String text) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Runs the tool's main in a fresh process with -addOption.
     */
    private void runAddOption(File bootstrap, File records, String underlying) throws Exception
    {
        List<String> command = new ArrayList<String>();
        // Uses the java launcher of the JVM running the test.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // Copies only the --add-exports and --add-opens flags of this JVM, so the child gets the
        // same module access.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
        {
            if (arg.startsWith("--add-exports") || arg.startsWith("--add-opens"))
                command.add(arg);
        }
        command.add("-Drecords.file=" + records.getAbsolutePath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(MDInstrumentInfoAdmin.class.getName());
        command.add("-bootstrapDataFile");
        command.add(bootstrap.getAbsolutePath());
        command.add("-addOption");
        command.add(underlying);
        // Standard output and error both go to out.txt, so the child cannot stall on an unread
        // pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(new File(folder.getRoot(), "out.txt")).start();
        // waitFor returns false if the child is still running after 60 seconds, which fails the
        // test.
        assertTrue("MDInstrumentInfoAdmin did not end", process.waitFor(60, TimeUnit.SECONDS));
    }

    @Test
    public void addOptionReadsTheOptionChains() throws Exception
    {
        File dir = folder.newFolder("dir");
        // exchanges A and P; chain 0#IBM*.A goes on in 1#IBM*.A
        File records = write("records.properties", "IBM.1135=AP\n"
            + "0#IBM*.A.1120=IBMA150C\n0#IBM*.A.1121=IBMA160P\n0#IBM*.A.1139=1#IBM*.A\n"
            + "1#IBM*.A.1119=IBMA170C\n0#IBM*.P.1120=IBMP150C\n"
            + "IBMA150C.1136=1\nIBMA150C.1137=150.0\nIBMA150C.1138=1800000000000\n"
            + "IBMA160P.1136=0\nIBMA160P.1137=160.0\nIBMA160P.1138=1800000000000\n"
            + "IBMA170C.1136=1\nIBMA170C.1137=170.0\nIBMA170C.1138=1800000000000\n"
            + "IBMP150C.1136=1\nIBMP150C.1137=150.0\nIBMP150C.1138=1800000000000\n");
        // The provider's implementationClass is the nested class, loaded by the child from the
        // same class path.
        File providers = write("providers.xml", "<?xml version=\"1.0\"?><RecordFacilityProviderList>"
            + "<RecordFacilityProvider name=\"Reuters\" implementationClass=\"" + RecordsFromFile.class.getName()
            + "\"/></RecordFacilityProviderList>");
        StringBuilder fields = new StringBuilder();
        // Declares every tag from 1119 to 1139, 21 fields, each named "F" plus its tag.
        for (int tag = 1119; tag <= 1139; tag++)
        {
            // These types must agree with the setFieldValue overloads RecordsFromFile picks for
            // the same tags.
            String type = tag == 1136 ? "int" : tag == 1137 ? "double" : tag == 1138 ? "long" : "String";
            fields.append("<Field identifier=\"" + tag + "\" name=\"F" + tag + "\" type=\"" + type + "\"/>");
        }
        // cashFile names the instrument list file inside the FILE directory's root folder.
        File bootstrap = write("bootstrap.xml", "<?xml version=\"1.0\"?><Bootstrap>"
            + "<MDInstrumentInfoAdmin cashFile=\"instruments.xml\"><GlobalSystem>"
            + "<Directory kind=\"FILE\" rootFolder=\"" + dir.getAbsolutePath() + "\"/>"
            + "<RecordFacility name=\"Reuters\" implementationClass=\"com.zalrizo.recorddata.RDRecordFacility\""
            + " providersResource=\"" + providers.getAbsolutePath() + "\"><FieldsMetadata>"
            + "<FieldList name=\"MD\" defaultMetaDataClass=\"com.zalrizo.recorddata.RDFieldMetaData\">" + fields
            + "</FieldList></FieldsMetadata></RecordFacility></GlobalSystem></MDInstrumentInfoAdmin></Bootstrap>");

        runAddOption(bootstrap, records, "IBM");

        String list = new String(Files.readAllBytes(new File(dir, "instruments.xml").toPath()), StandardCharsets.UTF_8);
        // Captures marketInstrId, the putOrCall digit, the strike and a one-character exchange;
        // [^>]* skips attributes between strike and exchange, such as expirationDate.
        Matcher m = Pattern.compile("<InstrumentInfo marketInstrId=\"(\\w+)\" putOrCall=\"(\\d)\" strike=\"([\\d.]+)\"[^>]* exchange=\"(\\w)\"").matcher(list);
        StringBuilder found = new StringBuilder();
        // Builds "id putOrCall strike exchange;" for each match in file order, so both the set of
        // options and their order are compared.
        while (m.find())
            found.append(m.group(1)).append(' ').append(m.group(2)).append(' ').append(m.group(3)).append(' ').append(m.group(4)).append(';');
        // the exchange codes are mapped: A to 1, P to 8
        assertEquals(list, "IBMA150C 1 150.0 1;IBMA160P 0 160.0 1;IBMA170C 1 170.0 1;IBMP150C 1 150.0 8;", found.toString());
    }

    @Test
    public void addOptionLeavesTheListAsItWasWhenTheRecordsCannotBeRead() throws Exception
    {
        File dir = folder.newFolder("dir");
        // One option already in the list; the test checks that it is still there after the failed
        // run.
        String entry = "<InstrumentInfo marketInstrId=\"IBMA150C\" putOrCall=\"1\" strike=\"150.0\" expirationDate=\"20270115\" exchange=\"1\"/>";
        Files.write(new File(dir, "instruments.xml").toPath(), ("<?xml version=\"1.0\"?><InstrumentList><Option underlying=\"IBM\">"
            + entry + "</Option></InstrumentList>").getBytes(StandardCharsets.UTF_8));
        // no record facility to read the option chains from
        File bootstrap = write("bootstrap.xml", "<?xml version=\"1.0\"?><Bootstrap>"
            + "<MDInstrumentInfoAdmin cashFile=\"instruments.xml\"><GlobalSystem>"
            + "<Directory kind=\"FILE\" rootFolder=\"" + dir.getAbsolutePath() + "\"/>"
            + "</GlobalSystem></MDInstrumentInfoAdmin></Bootstrap>");

        // An empty records file, so -Drecords.file still names an existing file.
        runAddOption(bootstrap, write("records.properties", ""), "IBM");

        String list = new String(Files.readAllBytes(new File(dir, "instruments.xml").toPath()), StandardCharsets.UTF_8);
        // The list is passed as the failure message, so a failing run shows what the file held.
        assertTrue(list, list.contains(entry));
    }
}
