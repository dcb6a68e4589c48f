package com.zalrizo.zip;

import com.zalrizo.util.GlobalSystem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private static final int BUFFER_SIZE = 50000;

    /**
     * Copy all bytes from input to output, trying to read in BUFFER_SIZE chunks.
     *
     * @param input  Stream to copy from.
     * @param output Where to write.
     * @throws IOException
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        while (true) {
            int len = input.read(buffer);
            if (len < 0) break;
            output.write(buffer, 0, len);
        }
    }

    /**
     * Copy contents of the file to output.
     *
     * @param file   File to copy from.
     * @param output Where to write.
     * @throws IOException
     */
    private static void copyFileToStream(File file, OutputStream output) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            copyStream(input, output);
        }
    }

    /**
     * Recursively add the file to the zip
     */
    private static void addToZip(ZipOutputStream zipOut, File file) throws IOException {
        // Entry names are relative to the parent of the top-level item, so "a/b.txt" zipped from
        // "/x/a" is stored as "a/b.txt".
        URI basePath = file.getAbsoluteFile().getParentFile().toURI();
        Deque<File> stack = new ArrayDeque<>();
        stack.push(file);
        // Explicit stack instead of recursion, so deep trees cannot overflow the call stack;
        // children come out in reverse listing order.
        while (!stack.isEmpty()) {
            File curr = stack.pop();
            String relativePath = basePath.relativize(curr.toURI()).getPath();
            if (curr.isDirectory()) {
                // A trailing slash is what marks a zip entry as a directory.
                relativePath = relativePath.endsWith("/") ? relativePath : relativePath + "/";
                GlobalSystem.getLogFacility().debug().write("Adding folder: '" + curr.toURI() + "' as '" + relativePath + "'...");
                zipOut.putNextEntry(new ZipEntry(relativePath));
                File[] children = curr.listFiles();
                // listFiles returns null on an I/O error or unreadable folder; that folder is then
                // stored empty.
                if (children != null) {
                    for (File child : children) {
                        stack.push(child);
                    }
                }
            } else {
                GlobalSystem.getLogFacility().debug().write("Adding file: '" + curr.toURI() + "' as '" + relativePath + "'...");
                // Two top-level items with the same name produce duplicate entry names, which
                // ZipOutputStream rejects with a ZipException.
                zipOut.putNextEntry(new ZipEntry(relativePath));
                copyFileToStream(curr, zipOut);
            }
        }
    }

    /**
     * Zip up all of the given files into the output, specified by the zipName.
     */
    public static boolean createZipArchive(String zipName, String... files) {
        // Any failure is logged and reported as false; the streams are then left open and a
        // partial file stays on disk.
        try {
            // Open the output file with the path/name of the zip file.
            FileOutputStream fileOut = new FileOutputStream(new File(zipName));
            // Initialize ZipOutputStream which is used to write entries
            // to files in zip file.
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fileOut));
            for (String file : files) {
                addToZip(out, new File(file));
            }
            out.flush();
            // Closing writes the central directory; without it the archive is unreadable.
            out.close();
            return true;
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write("createZipArchive exception: " + e.getMessage());
            return false;
        }
    }

    public static void main(String[] args) throws IOException {
        boolean zipOk = ZipUtils.createZipArchive("C:\\tmp\\ZipTest.zip", "C:\\tmp\\ZipTest","C:\\tmp\\2015-12-25_2.log");
        GlobalSystem.getLogFacility().debug().write("createZipArchive returned " + zipOk);
    }
}
