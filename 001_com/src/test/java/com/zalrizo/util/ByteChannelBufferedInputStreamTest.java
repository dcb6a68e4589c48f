package com.zalrizo.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

/**
 * A read that meets the end of the channel returns the bytes it got, and the next read -1.
 */
public class ByteChannelBufferedInputStreamTest {

    @Test
    public void returnsTheLastBytesThenMinusOneAtTheEnd() throws Exception {
        File file = File.createTempFile("bcbis", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), "abcdef".getBytes("US-ASCII"));
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.flip();
        ByteChannelBufferedInputStream in = new ByteChannelBufferedInputStream(
                FileChannel.open(file.toPath(), StandardOpenOption.READ), buffer);
        byte[] data = new byte[10];
        assertEquals(5, in.read(data, 0, 5));
        // "f" is still buffered when the channel reports its end
        assertEquals(1, in.read(data, 5, 5));
        assertEquals("abcdef", new String(data, 0, 6, "US-ASCII"));
        assertEquals(-1, in.read(data, 0, 10));
        in.close();
    }
}
