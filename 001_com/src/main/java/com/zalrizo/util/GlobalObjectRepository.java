package com.zalrizo.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Process-wide registry stored in a single file and exposed through the static initialize and
 * getInstance methods.
 */
public class GlobalObjectRepository extends ObjectRepository {

    private static ObjectRepository instance = null;

    /**
     * Initializes the GlobalRepository singleton
     * @param filename the path to the file which stores the repository
     * @throws BadConfigFileException if the file can't be read or created
     */
    private GlobalObjectRepository(String filename) throws BadConfigFileException {

        File file1 = new File(filename);
        try {
            // A missing file is created empty, together with its parent folders, so that restore
            // always has a file to read on the first run.
            if (!file1.exists()) {
            // create the parent folders and an empty file
            File file2 = new File(file1.getAbsolutePath());
            File path = new File(file2.getParent());
            path.mkdirs();
            FileWriter out = new FileWriter(filename);
            out.close();
            }

            // The location and id must be set before restore, which reads from that location.
            this.setLocation(new File(filename).getAbsolutePath());
            setId("GlobalRegistry");
            restore();
        }
        catch (IOException ioex) {
            String msg = "Couldn't read or create file: " + file1.getAbsolutePath();
            throw new BadConfigFileException(msg);
        }
    }

    /**
     * Initializes the GlobalRepository singleton; does nothing if it is already initialized
     * @param filename the path to the file which stores the repository
     * @throws BadConfigFileException if the file can't be read or created
     */
    public static void initialize (String filename) throws BadConfigFileException {
        // Only the first call has any effect. Later calls are ignored even when they pass a
        // different filename.
        if (instance != null) {
            return;
        }
        instance = new GlobalObjectRepository(filename);
    }

    /**
     * Returns the instance of the GlobalObjectRepository
     * @return the instance of GlobalObjectRepository, or null
     * if initialize has not been called yet
     */
    public static ObjectRepository getInstance() {
        return instance;
    }
}
