/*
 * Runs a server socket that feeds an ELTDataShipperWriter with data from a connected reader. On
 * its own thread it accepts a connection, sends the writer's start ids, then reads batches framed
 * as an int count, that many longs, that many length-prefixed wire arrays and that many
 * length-prefixed non-metadata arrays. Each batch goes to onDataArrived. A read error drops back
 * to accepting a new connection with fresh start ids. The thread ends when the writer returns
 * false or the start ids cannot be read, and it always marks the writer inactive.
 */
package com.zalrizo.eltrader.engine.hybriddb;

import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.sockets.SocketFactoryManager;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

public class ELTDataShipperWriterSocketConnector implements IELTDataShipperWriterConnector, Runnable {

    private static final int BUFFER_SIZE = 2000;

    private ELTDataShipperWriter writer;
    private ServerSocket serverSocket;
    private DataInputStream inputStream;
    private InetAddress address;
    private int port;

    public ELTDataShipperWriterSocketConnector(String host, int port) throws UnknownHostException {
        this.address = InetAddress.getByName(host);
        this.port = port;
    }

    @Override
    public void setWriter(ELTDataShipperWriter writer) {
        this.writer = writer;
    }

    @Override
    public ELTDataShipperWriter getWriter() {
        return this.writer;
    }

    /**
     * Loops until a connection is accepted and the ids are sent, waiting 2.5 seconds after each
     * IOException. The server socket is created once, with a backlog of 50, and reused. The ids
     * are sent as a count followed by each id: [42, 10] goes out as the ints 2, 42, 10.
     * inputStream is replaced for each accepted connection.
     */
    private void acceptAndSendStartIds(int[] startIds) {
        DataOutputStream dos = null;
        boolean retry = true;
        while (retry) {
            try {
                if (serverSocket == null) {
                    serverSocket = SocketFactoryManager.createServerSocket(port, 50, this.address);
                    ELTDataShipperSystem.getLogFacility().debug().write(0, "ServerSocket created at " + this.address + ":" + port);
                }
                Socket socket = serverSocket.accept();
                inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                dos = new DataOutputStream(socket.getOutputStream());
                dos.writeInt(startIds.length);
                for (int id : startIds)
                    dos.writeInt(id);
                ELTDataShipperSystem.getLogFacility().debug().write(0, "StartIds sent to reader: " + Arrays.toString(startIds));
                retry = false;
            } catch (IOException ioe) {
                ELTDataShipperSystem.getLogFacility().debug().write(0, ioe);
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void run() {
        boolean quit = false;
        try {
            long[] timestamps = new long[BUFFER_SIZE];
            byte[][] wireFormatBuff = new byte[BUFFER_SIZE][];
            byte[][] nonMetaBuff = new byte[BUFFER_SIZE][];
            AccessibleByteArrayOutputStream wireBuffers = new AccessibleByteArrayOutputStream(BUFFER_SIZE);
            AccessibleByteArrayOutputStream meteBuffers = new AccessibleByteArrayOutputStream(BUFFER_SIZE);
            // quit is true while the connector should keep running, despite its name. It is set
            // only after the buffers are allocated.
            quit = true;
            while (quit) {
                try {
                    acceptAndSendStartIds(writer.getStartIds());
                } catch (PersistentStorageException pse) {
                    ELTDataShipperSystem.getLogFacility().debug().write(0, pse);
                    quit = false;
                    break;
                }
                // Reads one batch per pass from the current connection.
                while (quit) {
                    try {
                        int size = inputStream.readInt();
                        for (int i = 0; i < size; i++) {
                            // The timestamp array doubles as needed, capped at the batch size. For
                            // size 5000 and length 2000, it grows to 4000 at index 2000 and to
                            // 5000 at index 4000.
                            if (i == timestamps.length) {
                                timestamps = Arrays.copyOf(timestamps, (int) Math.min(size, 2L * timestamps.length));
                            }
                            timestamps[i] = inputStream.readLong();
                        }
                        // The byte-array buffers only grow, to exactly the batch size; after a
                        // smaller batch, only the first size entries are current.
                        if (size > wireFormatBuff.length) {
                            ELTDataShipperSystem.getLogFacility().debug().write(1, "Reallocating buffers from "
                                    + wireFormatBuff.length + " to " + size);
                            wireFormatBuff = new byte[size][];
                            nonMetaBuff = new byte[size][];
                        }
                        for (int i = 0; i < size; i++) {
                            wireFormatBuff[i] = readByteArray(inputStream, wireBuffers);
                        }
                        for (int i = 0; i < size; i++) {
                            nonMetaBuff[i] = readByteArray(inputStream, meteBuffers);
                        }
                        quit = writer.onDataArrived(size, timestamps, wireFormatBuff, nonMetaBuff);
                    } catch (Exception e) {
                        ELTDataShipperSystem.getLogFacility().debug().write(0, e);
                        break;
                    }
                }
            }
            ELTDataShipperSystem.getLogFacility().warning().write(0, "ELTDataShipperWriterSocketConnector exited. Connection: "
                   + writer.getConnectionName());
        } catch (Throwable exc) {
            ELTDataShipperSystem.getLogFacility().error().write(0, exc);
            // Logged first, then rethrown; the finally block still marks the writer inactive.
            throw exc;
        } finally {
            writer.setActive(false);
        }
    }

    /**
     * setWriter must be called first. The listening thread is not a daemon, so it keeps the JVM
     * alive while it runs.
     */
    @Override
    public void startListening() {
        if (writer == null) {
            throw new IllegalStateException();
        }
        Thread editorThread = new Thread(this, "ELTDataShipperWriterSocketConnector::" + writer.getConnectionName());
        editorThread.setDaemon(false);
        editorThread.start();
    }

    /**
     * A length of zero or less yields the shared empty array. Otherwise the bytes are read in
     * chunks of at most 8192 into the reset, reused stream: 20000 bytes come in as 8192, 8192 and
     * 3616. Only the first length bytes are copied out, so the returned array does not share the
     * stream's buffer.
     */
    private static final byte[] readByteArray(DataInput dis, AccessibleByteArrayOutputStream baos) throws IOException {
        int length = dis.readInt();
        if (length > 0) {
            baos.reset();
            byte[] chunk = new byte[Math.min(length, 8192)];
            int remaining = length;
            while (remaining > 0) {
                int n = Math.min(remaining, chunk.length);
                dis.readFully(chunk, 0, n);
                baos.write(chunk, 0, n);
                remaining -= n;
            }
            return Arrays.copyOf(baos.getBuffer(), length);
        }
        return EmptyArrays.BYTE_ARRAY;
    }
}
