/*
 * Uploads one local file to an FTP server with Apache Commons Net and returns the outcome as a
 * string instead of throwing. sendFileToFTPServer connects, logs in, switches to passive binary
 * mode, optionally changes the remote directory, streams the file through copyStream under its
 * base name, and confirms the transfer with completePendingCommand. A false reply from login,
 * directory change, store or completion, like an IOException, is logged through GlobalSystem's log
 * facility and returned as the status; null means success.
 */
package com.zalrizo.ftp;

import com.zalrizo.util.GlobalSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpUtils {

    /**
     * Read chunk size for copyStream; the client's own buffer is set to twice this value.
     */
    private static final int BUFFER_SIZE = 50000;

    /**
     * read returns -1 only at end of stream, so the loop copies until then and writes nothing
     * extra on a zero-length read; neither stream is closed here.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        int n = 0;

        while ((n = input.read(buffer)) >= 0) {
            output.write(buffer, 0, n);
        }
    }

    //if null, then success, otherwise, the description
    public static String sendFileToFTPServer(String host, int port, String username, String password, String filePath, String outputFilePath) {
        // status stays null unless a step below fails, which is what the caller treats as success.
        FTPClient ftp = null;
        InputStream input = null;
        String status = null;

        GlobalSystem.getLogFacility().debug().write("sendFileToFTPServer", "Connecting to '" + host + "'...");

        ftp = new FTPClient();
        try {
            ftp.connect(host, port);
            // A refused login or a missing directory sets an error status.
            if (!ftp.login(username, password)) {
                throw new IOException("Login failed: " + ftp.getReplyString());
            }

            // Set the default file type as binary
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.setBufferSize(BUFFER_SIZE * 2);

            // Change the directory if needed 
            if(outputFilePath != null && !outputFilePath.isEmpty()) {
                if (!ftp.changeWorkingDirectory(outputFilePath)) {
                    throw new IOException("Cannot change directory to '" + outputFilePath + "': " + ftp.getReplyString());
                }
            }

            // Only the base name is used remotely, so "/tmp/a.zip" is stored as "a.zip" in the
            // current remote directory.
            String fileName = new File(filePath).getName();

            // Create InputStream from localFilePath  
            input = new FileInputStream(filePath);

            GlobalSystem.getLogFacility().debug().write("sendFileToFTPServer", "Uploading file '" + filePath + "'...");

            // storeFileStream can return null when the server refuses the transfer, which is
            // reported as an error status.
            OutputStream output = ftp.storeFileStream(fileName);
            if (output == null) {
                // The input is closed here because the inner finally that normally closes it is
                // never reached on this path.
                input.close();
                throw new IOException("Transfer refused: " + ftp.getReplyString());
            }

            // Copy stream  
            try {                    
                copyStream(input, output);

                GlobalSystem.getLogFacility().debug().write("sendFileToFTPServer", "SUCCESS");

            } catch (IOException ex) {
                // A copy failure sets an error status for the caller.
                status = "Error: " + ex.getMessage();
                GlobalSystem.getLogFacility().error().write("sendFileToFTPServer", status);

            } finally {
                // Close streams
                input.close();
                output.close();
                // The transfer's final reply can be read only after the data stream is closed; the
                // null check keeps an earlier copy error instead of replacing it.
                if (!ftp.completePendingCommand() && status == null) {
                    status = "Error: " + ftp.getReplyString();
                    GlobalSystem.getLogFacility().error().write("sendFileToFTPServer", status);
                }
            }
        } catch (IOException e) {
            status = "Error: " + e.getMessage();

            GlobalSystem.getLogFacility().error().write("sendFileToFTPServer", status);

        } finally {
            // Logout and disconnect run on success and failure alike, as long as the connection
            // was opened.
            try {
                if (ftp.isConnected()) {
                    ftp.logout();
                    ftp.disconnect();
                }
            } catch (IOException e2) {
                // A failure while closing replaces any earlier status, including null, so the
                // caller sees the closing error.
                status = "Error while closing FTP: " + e2.getMessage();

                GlobalSystem.getLogFacility().error().write("sendFileToFTPServer", status);
            }
        }

        return status;
    }

    //test
    public static void main(String[] args) throws IOException {
        // Manual run that uploads a fixed local file into the "logs" directory and logs the
        // returned status.
        String status = FtpUtils.sendFileToFTPServer("ftp.example", 21, "ftpuser", "PASSWORD_PLACEHOLDER", "C:\\tmp\\ZipTest.zip", "logs");
        
        GlobalSystem.getLogFacility().debug().write("sendFileToFTPServer returned: " + (status != null ? status : "SUCCESS") + ".");
    }
}
