package com.zalrizo.recorddata;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        Files.write(file.toPath(), "# precached\nIBM\n\n MSFT \n".getBytes());
        List<String> symbols = new ArrayList<String>();
        RDUtilityFunctions.readSymbolList(file.getPath(), symbols);
        assertEquals(Arrays.asList("IBM", "MSFT"), symbols);
    }
}
