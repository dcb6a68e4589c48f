/*
 * Reads a symbol list from a temporary file, and checks that fetching records asks again when the
 * first answer holds only unfilled records.
 */
package com.zalrizo.recorddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.easymock.EasyMock;
import org.junit.Test;

/**
 * A symbol list read as the record facility precaches its cacheResourceFile.
 */
public class RDUtilityFunctionsTest
{
    @Test
    public void symbolListIsReadFromAFileWhenNoDirectoryIsRunning() throws Exception
    {
        File file = File.createTempFile("symbols", ".txt");
        file.deleteOnExit();
        // The file holds a comment line, a blank line and a padded name; the expected IBM, MSFT
        // shows that comments and blanks are dropped and names are trimmed.
        Files.write(file.toPath(), "# precached\nIBM\n\n MSFT \n".getBytes());
        List<String> symbols = new ArrayList<String>();
        RDUtilityFunctions.readSymbolList(file.getPath(), symbols);
        assertEquals(Arrays.asList("IBM", "MSFT"), symbols);
    }

    @Test
    public void recordsAreFetchedAgainWhenTheWaitEnds()
    {
        RDRecordFacility facility = EasyMock.createNiceMock(RDRecordFacility.class);
        RDRecord filled = new RDRecord();
        // Only its timestamp sets this record apart from the one in empty.
        filled.setTimestamp(1);
        IRDRecord[] empty = new IRDRecord[] {new RDRecord()};
        IRDRecord[] arrived = new IRDRecord[] {filled};
        // The first call answers with the unfilled record and the second with the filled one, so
        // getting filled back proves a second fetch happened.
        EasyMock.expect(facility.getRecords(EasyMock.aryEq(new String[] {"IBM"}))).andReturn(empty).andReturn(arrived);
        EasyMock.replay(facility);
        assertSame(filled, RDUtilityFunctions.getRecords(facility, new String[] {"IBM"}, 50)[0]);
    }
}
