/*
 * Runs an external PGP program in a child process to either encrypt-and-sign or decrypt-and-verify
 * a byte array, with the program path, temp directory, pipe mode and exit-code tolerance read from
 * the global configuration in the constructor. Both public operations go through runPGP, which
 * builds the command line, passes the password in the PGPPASS environment variable and starts
 * helper threads to feed and drain the process streams. In pipe mode the data goes through stdin
 * and the result comes back on stdout. In file mode the data is written to a temp file and the
 * result is read back from an output file, and both files are deleted afterwards. On decrypt, the
 * sender's ID is parsed from PGP's text output and kept in senderID_ for getCorrespondentID.
 */
package com.zalrizo.util.crypt;

import com.zalrizo.util.GlobalSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Performs calls to PGP for encrypt-sign and verify-decrypt pair
 */
public class PGPUtil {

    /**
     * Constructor creates pgp client; the pgp program path is taken from the configuration
     * @param id own PGP user ID
     * @param password password passed to pgp
     */
    public PGPUtil(String id, String password) {
        pgpPath_ =
        GlobalSystem.getConfigProperties().getPropertyStringValue(
        "pgpProgramPath");
        String tempPathName =
        GlobalSystem.getConfigProperties().getPropertyStringValue(
        CFG_PGP_TEMP_PATH,
        null
        );
        // Pipe mode is on unless pgpPipeMode is configured as 0, since the default is 1.
        pipeMode_ = 0 != GlobalSystem.getConfigProperties().getPropertyIntValue(
        CFG_PGP_PIPE_MODE,
        1
        );
        // Only the exact value 1 enables the tolerance of exit code 1 in runPGP; any other value
        // leaves it off.
        pgpBug_ = 1 == GlobalSystem.getConfigProperties().getPropertyIntValue(
        CFG_PGP_BUG,
        0
        );

        // When no temp path is configured, tmpDir_ stays null, and File.createTempFile then uses
        // the system default temp directory.
        if (null != tempPathName) {
            try {
                tmpDir_ = new File(tempPathName);
            } catch (Exception ite) {
                GlobalSystem.getLogFacility().error().write(
                "exception in pgpUtil creation.",
                ite
                );
            }
        }

        this.id_ = id;
        this.password_ = password;
    }

    /**
     * Encrypt the data with recipient's key and sign with ID's key
     * @param data
     * @param recipientID
     * @return
     * @throws CryptException
     */
    public synchronized byte[] encryptAndSign(byte[] data, String recipientID) {
        // Synchronized together with decryptAndVerify so that calls sharing this instance do not
        // overlap, because runPGP writes senderID_.
        return runPGP(data, recipientID, true);
    }

    /**
     * verify signature with sender's key and decrypt them with own key
     * @param data
     * @return
     * @throws CryptException
     */
    public synchronized byte[] decryptAndVerify(byte[] data) {
        // A null recipient is passed because decryption uses the own key; runPGP ignores
        // recipientID when encrypt is false.
        return runPGP(data, null, false);
    }

    /**
     * set current password used for pgp calls.  Currently you must only
     * deal with one (sender) ID at a time so there's only the need for one password
     * @param password
     */
    public void setPassword(String password) {
        this.password_ = password;
    }

    /**
     * only valid for decrypt call  to runPGP.
     * @return
     */
    public String getCorrespondentID() {
        // The value is set only by a successful decryptAndVerify, and it stays null when PGP
        // printed no good-signature line.
        return senderID_;
    }

    protected byte[] runPGP(byte[] data, String recipientID, boolean encrypt) {
        String fName_ = null;
        String fNameOut_ = null;
        try {
            // Clearing the ID first means a failed or unsigned decrypt never reports the sender
            // from an earlier call.
            if (! encrypt)
                senderID_ = null;
            List<String> cmd_ = new ArrayList<String>();
            cmd_.add(pgpPath_);
            cmd_.add("+FORCE");
            cmd_.add("+BATCHMODE");
            cmd_.add("-u");
            cmd_.add(id_);

            // In pipe mode "-f" makes PGP read stdin and write stdout, so no temp files are
            // created and fName_ stays null.
            if (pipeMode_) {
                // pipe mode
                if (encrypt) {
                    cmd_.add("-fsea");
                    cmd_.add(recipientID);
                } else {
                    cmd_.add("-f");
                }

            } else {
                // file mode
                File f = File.createTempFile("FIX", "_pgp", tmpDir_);
                fName_ = f.getPath();
                OutputStream hosTmpFile_ = new FileOutputStream(f);
                hosTmpFile_.write(data);
                hosTmpFile_.close();
                // For example, a temp file "/tmp/FIX123_pgp" gives "/tmp/FIX123_pgp.asc" when
                // encrypting or "/tmp/FIX123_pgp.clr" when decrypting.
                fNameOut_ = fName_ + ((encrypt) ? ENCRYPTED_EXT : CLEARTEXT_EXT);

                if (encrypt) {
                    cmd_.add("-sea");
                    cmd_.add(fName_);
                    cmd_.add(recipientID);
                } else {
                    cmd_.add(fName_);
                }
                cmd_.add("-o");
                cmd_.add(fNameOut_);

            }
            GlobalSystem.getLogFacility().debug().write("--- Running PGP command: " + cmd_);
            
            // Passing an environment array replaces the child's whole environment, so PGP sees
            // only the variables built by getEnvVars plus PGPPASS.
            Process p = Runtime.getRuntime().exec(cmd_.toArray(new String[cmd_.size()]), 
                                                 getEnvVars(PGP_ENV_VARS,
                new String[] {"PGPPASS=" + password_}));

            ServeInputString dataStore_ = null;
            ServeInputBytes errorSink_ = null;

            // PGP writes its result to stdout, which is collected as raw bytes, and its messages
            // to stderr, which are collected as text and scanned for the signature line. The stdin
            // feeder starts after both readers so that output cannot fill a pipe and stall the
            // process.
            if (pipeMode_) {
                errorSink_ = new ServeInputBytes(p.getInputStream(), 1024);
                dataStore_ = new ServeInputString(p.getErrorStream());

                new ServeOutput(p.getOutputStream(), data);
            } else {
                dataStore_ = new ServeInputString(p.getInputStream());
                // drain the error stream so the process cannot block on it
                new ServeInputString(p.getErrorStream());
            }

            // waitFor returns when the process exits, but the reader threads may still hold
            // buffered output. The loop below waits for them so that the result and senderID_ are
            // complete.
            int ret = p.waitFor();

            // The && binds tighter than ||, so the loop waits for dataStore_ and, only in pipe
            // mode where errorSink_ is non-null, also for errorSink_.
            while (! (dataStore_.isDone())
                   || (null != errorSink_)
                  && ! (errorSink_.isDone()))
                Thread.sleep(10);

            if (0 != ret) {
                // A non-zero exit is an error, except for exit code 1 when pgpBug_ is set. For
                // example, with pgpBug_ true, ret 1 passes but ret 2 throws.
                if (! pgpBug_ || (1 != ret)) {
                    String msg = "PGP call result = " + ret;

                    GlobalSystem.getLogFacility().error().write(msg);
                    GlobalSystem.getLogFacility().error().write(
                    "PGP's output",
                    dataStore_.getResult()
                    );
                    throw new CryptException(msg);
                }
            }

            if (! encrypt) {
                senderID_ = dataStore_.senderID_;
                GlobalSystem.getLogFacility().debug().write(
                "senderPgpID_",
                senderID_
                );
            }

            if (pipeMode_)
                return errorSink_.getResult();
            else {
                (new File(fName_)).delete();

                return readDeleteFile(fNameOut_);
            }

        } catch (Exception e) {
            // The cleanup runs for any failure, including the CryptException thrown above, so temp
            // files do not pile up. A CryptException is rethrown unchanged, and anything else is
            // wrapped in one.
            if (null != fName_)
                (new File(fName_)).delete();
            if (null != fNameOut_)
                (new File(fNameOut_)).delete();
            GlobalSystem.getLogFacility().error().write(
            "Exception in calling pgp",
            e
            );
            if (e instanceof CryptException)
                throw (CryptException) e;

            throw new CryptException(e);
        }
    }

    /**
     * Builds "NAME=value" entries from Java system properties (not OS environment variables) for
     * each listed name that has a non-null value, then appends addOn. For example, if only HOME
     * and TMP are set, n is 2 and the result has 3 entries, ending with the PGPPASS entry.
     */
    protected String[] getEnvVars(String[] envs, String[] addOn) {
        int n = envs.length;
        String[] environment = new String[n];

        n = 0;

        for (int i = 0; i < environment.length; i++) {
            String s = System.getProperty(envs[i]);

            if (null != s) {
                environment[n++] = envs[i] + "=" + s;
            }
        }

        int appendLenght = addOn.length;
        String[] rc = new String[n + appendLenght];

        for (int i = n - 1; i >= 0; i--)
            rc[i] = environment[i];

        for (int i = n; i < rc.length; i++)
            rc[i] = addOn[i - n];

        return rc;
    }

    /**
     * The array is sized from the file length before reading, and the file is deleted after it has
     * been read once.
     */
    protected static byte[] readDeleteFile(String filePath) throws IOException {
        File file_ = new File(filePath);
        byte[] data_ = new byte[(int) (file_.length())];
        InputStream is_ = new FileInputStream(file_);

        is_.read(data_);
        is_.close();
        file_.delete();

        return data_;
    }

    //
    // constants
    //
    protected static final boolean EXAMPLE = false;
    protected static final String PROGRAM_PATH = "programPath";
    protected static final String ID = "id";
    protected static final String PASSWORD = "password";
    protected static final String CLEARTEXT_EXT = ".clr";
    protected static final String ENCRYPTED_EXT = ".asc";
    /**
     * Names looked up by getEnvVars; they become the only inherited variables in the PGP child
     * environment.
     */
    protected static final String[] PGP_ENV_VARS =
        new String[] {"PGPPATH",
                     "USERPROFILE",
                     "SYSTEMROOT",
                     "HOME",
                     "PUBRING",
                     "SECRING",
                     "RANDSEED",
                     "TMP"};

    protected static final String CFG_PGP_TEMP_PATH = "pgpTempPath";

    protected static final String CFG_PGP_PIPE_MODE = "pgpPipeMode";

    protected static final String CFG_PGP_BUG = "pgpBug";

    //
    // member data
    //
    protected String pgpPath_;
    protected String id_;
    protected String password_;

    /** temporary directory */
    protected File tmpDir_;
    protected boolean pipeMode_ = true;
    protected boolean pgpBug_ = false;
    protected String senderID_;

    /**
     * Reader thread that starts itself in the constructor and collects text lines from a process
     * stream, ending each stored line with "\n\r".
     */
    static class ServeInputString extends Thread {
        public ServeInputString(InputStream is) throws IOException {
            this.in_ = new BufferedReader(new InputStreamReader(is));
            store_ = new StringWriter(1024);
            this.start();
        }

        public String getResult() {
            return store_.toString();
        }

        @Override
        public void run() {
            try {
                String line = null;

                // For the line `Good signature from user "testSender".` the substring between the
                // prefix and the next quote gives testSender.
                while (null != (line = in_.readLine())) {
                    // Good signature from user "testSender".
                    if (line.startsWith(SIGNATURE_PREFIX)) {
                        int idx = line.indexOf("\"", SIGNATURE_PREFIX.length());
                        senderID_ = line.substring(SIGNATURE_PREFIX.length(),
                                                  idx);
                    }

                    store_.write(line);
                    store_.write("\n\r");
                }

                store_.flush();
                // The done flag is set only after the stream ends normally; runPGP polls it
                // through isDone.
                markDone();
            } catch (IOException ioe) {
                GlobalSystem.getLogFacility().error().write(ioe);
            } finally {
                try {
                    in_.close();
                } catch (IOException ignored) {
                    GlobalSystem.getLogFacility().error().write(ignored);
                }
            }
        }

        private synchronized void markDone() {
            done = true;
        }

        synchronized boolean isDone() {
            return done;
        }

        BufferedReader in_;

        StringWriter store_;

        String senderID_;

        private boolean done = false;

        private static final String SIGNATURE_PREFIX =
            "Good signature from user \"";

    }

    /**
     * Reader thread that starts itself and collects raw bytes into a growing buffer; the growth
     * step is at least 1024 bytes.
     */
    static class ServeInputBytes extends Thread {
        public ServeInputBytes(InputStream is, int bufferInc)
            throws IOException
        {
            this.is_ = is;
            // The increment is at least 1024 even if a smaller bufferInc is passed.
            incSize_ = Math.max(bufferInc, 1024);
            store_ = new byte[incSize_];
            this.start();
        }

        public byte[] getResult() {
            byte[] result_ = new byte[readSoFar];

            System.arraycopy(store_, 0, result_, 0, readSoFar);

            return result_;
        }

        protected byte[] resize() {
            byte[] data_ = new byte[store_.length + incSize_];

            System.arraycopy(store_, 0, data_, 0, readSoFar);

            return data_;
        }

        @Override
        public void run() {
            try {
                int rd = 0;

                // Each read asks for up to incSize_ bytes at offset readSoFar. The buffer is grown
                // whenever less than incSize_ bytes remain free, so every read fits. For example,
                // with incSize_ 1024, reading 1024 bytes into a 1024-byte buffer grows it to 2048.
                // Then reading 500 more makes readSoFar 1524, and 1524+1024 > 2048 grows it to
                // 3072.
                while ((rd = is_.read(store_, readSoFar, incSize_)) >= 0) {
                    readSoFar += rd;

                    if ((readSoFar + incSize_) > store_.length)
                        store_ = resize();
                }

                markDone();
            } catch (IOException ioe) {
                GlobalSystem.getLogFacility().error().write(ioe);
            } finally {
                try {
                    is_.close();
                } catch (IOException ignored) {
                    GlobalSystem.getLogFacility().error().write(ignored);
                }
            }
        }

        private synchronized void markDone() {
            done = true;
        }

        synchronized boolean isDone() {
            return done;
        }

        InputStream is_;
        byte[] store_;
        int readSoFar = 0;
        int incSize_;

        private boolean done = false;
    }

    /**
     * Writer thread that starts itself, writes all data to the process stdin and then closes it.
     * Closing stdin signals end of input so PGP in pipe mode can finish.
     */
    static class ServeOutput extends Thread {
        public ServeOutput(OutputStream os, byte[] data) throws IOException {
            this.os_ = os;
            this.data_ = data;

            this.start();
        }

        @Override
        public void run() {
            try {
                os_.write(data_);
                os_.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    os_.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        OutputStream os_ = null;

        byte[] data_ = null;
    }
}
