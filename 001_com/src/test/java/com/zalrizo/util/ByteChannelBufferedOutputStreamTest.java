/*
 * Writes a byte, then a ByteBuffer, then another byte through a 16-byte buffered stream over a
 * file channel, and reads the file back once the stream is closed.
 */
package com.zalrizo.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

/**
 * Bytes reach the channel in the order they were written, and closing writes what is still
 * buffered.
 */
public class ByteChannelBufferedOutputStreamTest {

    @Test
    public void keepsTheOrderAndWritesPendingBytesOnClose() throws Exception {
        File file = File.createTempFile("bcbos", ".bin");
        file.deleteOnExit();
        ByteChannelBufferedOutputStream out = new ByteChannelBufferedOutputStream(
                FileChannel.open(file.toPath(), StandardOpenOption.WRITE), ByteBuffer.allocate(16), 0);
        out.write('a');
        // source is not flipped: after the put its position is 1 and its limit 4, and the expected
        // "abc" takes only 'b' from it.
        ByteBuffer source = ByteBuffer.allocate(4);
        source.put((byte) 'b');
        out.write(source);
        out.write('c');
        // Nothing fills the 16-byte buffer, so all three bytes reach the file only through close.
        out.close();
        assertEquals("abc", new String(Files.readAllBytes(file.toPath()), "US-ASCII"));
    }
}
