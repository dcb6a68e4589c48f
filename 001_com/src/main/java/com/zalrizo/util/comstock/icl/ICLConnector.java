/*
 * Connects to an ICL server over one TCP socket and exchanges framed messages with it. connect
 * must run first, since it opens the socket and creates the streams that read and write use. write
 * frames a payload as STX, data, ETX, while read turns incoming bytes into an ICLMessage. read
 * keeps combining chunks until an STX message is complete. write and disconnect synchronize on the
 * same lock, and the session's debug level decides whether traffic is logged.
 */
package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.comstock.ComStockException;

import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;

public class ICLConnector {
    
    protected Object connectorId_;
    protected String host_;
    protected int    port_;
    protected String login_;
    protected String password_;                
    protected Socket socket_;
    protected OutputStream out_; 
    protected PushbackInputStream in_;
    /**
     * Scratch buffer for one chunk; read doubles it when full and keeps the larger array for later
     * calls.
     */
    private byte[] readBuffer = new byte[512];
    /**
     * Shared by write and disconnect so that closing the socket and writing a frame never run at
     * the same time.
     */
    private Object lock = new Object();
    protected ICLSession session_;

    public ICLConnector(Object id, String host, int port, ICLSession session) {
        connectorId_ = id;
        host_ = host;
        port_ = port;
        session_ = session;
    }

    public void connect() throws ComStockException {
        try {
            // On any failure the catch resets socket_, so isConnected stays false.
            socket_ = new Socket(host_, port_);             
            if (session_.getDebugLevel() >= 20)
                GlobalSystem.getLogFacility().debug().write(new Object[] { "Socket connected ", host_, ":" + port_});
            out_ = socket_.getOutputStream();
            in_ = new PushbackInputStream(socket_.getInputStream());
        } catch (Throwable e) {
            socket_ = null;
            throw new ComStockException("Cannot connect to " + host_ + " on port " + port_, e);
        }
    }
    
    public void disconnect() throws ComStockException {   
        if (isConnected()) {
            synchronized (lock) {  
	            try {
	                socket_.close();
	            } catch (Throwable e) {
	                throw new ComStockException("Error disconnecting from " + host_, e);
	            } finally {
	                // Cleared in finally, so the connector counts as disconnected even if close
	                // threw.
	                socket_ = null;
	                if (session_.getDebugLevel() >= 20)
	                    GlobalSystem.getLogFacility().debug().write(new Object[] { "Socket disconnected "});
	            }            
            }
        }
    }
    
    public boolean isConnected() {
        // Only checks whether connect succeeded and disconnect has not run since; it does not
        // probe the socket.
        return socket_ != null;
    }
       

    public ICLMessage read() throws ComStockException {   
        ICLMessage im = null;
        boolean complete=true;        
        int debugMode=0;
        do {
        try {
            int msgType=0, offset=0, endIndex=0;
            int nRead = 0;
            int firstByte = in_.read(); // STX, NEWS or exchange id
            readBuffer[nRead++] = (byte)firstByte;
            if (firstByte == -1) {
            	debugMode |= 0x1;
            	throw new ComStockException("Connection broken");            	
            }
            
            // read until a control byte (such as ETX) or EOF
            int byteBuffer = readBuffer[nRead-1];
            // Collects printable bytes after the first byte; any value of 31 or less, or EOF, ends
            // the chunk.
            while ((byteBuffer = in_.read()) > 31) {
                if (nRead == readBuffer.length) {
                    byte[] grown = new byte[readBuffer.length * 2];
                    System.arraycopy(readBuffer, 0, grown, 0, nRead);
                    readBuffer = grown;
                }
                readBuffer[nRead++] = (byte)byteBuffer;
            }
            if (byteBuffer == -1) {
            	debugMode |= 0x40;
            	throw new ComStockException("Connection broken");            	
            }
            
            if (byteBuffer != ICL.ETX) {
                debugMode |= 0x8;
                // Puts back a control byte other than ETX so the next read starts from it, as with
                // STX or NEWS.
                in_.unread(byteBuffer);
            }
                        
            endIndex = nRead;

            switch (readBuffer[0]) {                    
                case ICL.STX:

                    // Scans for the end of the message name, which is the first LEFT_BRACE or
                    // LEFT_FIGURED_BRACE. For STX,'Q','T',LEFT_BRACE the name is "QT" and offset
                    // becomes 3.
                    for (offset = 1; offset < endIndex && readBuffer[offset] != ICL.LEFT_BRACE;)
                        if (readBuffer[offset] == ICL.LEFT_FIGURED_BRACE)
                            break;
                        else
                            ++offset;

                    msgType = ICL.getMessageId(new String(readBuffer, 1, offset - 1));

                    // Skips to just past the first RIGHT_BRACE, or stops at a LEFT_FIGURED_BRACE.
                    // If neither appears, offset reaches endIndex and the payload is empty.
                    for (; offset < endIndex;) {
                        if (readBuffer[offset] != ICL.RIGHT_BRACE) {
                            if (readBuffer[offset] != ICL.LEFT_FIGURED_BRACE)
                                ++offset;
                            else
                                break;
                        } else {
                            ++offset;
                            break;
                        }
                    }

                    // the message is complete once its closing brace has been received
                    int closeIndex;
                    for (closeIndex = 1; closeIndex < endIndex && readBuffer[closeIndex] != ICL.RIGHT_FIGURED_BRACE; ++closeIndex);
                    
                    // True only if a RIGHT_FIGURED_BRACE occurs in this chunk; otherwise the loop
                    // reads another chunk and appends it.
                    complete = closeIndex != endIndex;                    

                    break;

                case ICL.NEWS:
                    msgType = ICL.CSP_NEWS;
                    offset = 1;
                    complete = true;
                    im = null;
                    break;

                default:
                    if (ICLExchange.isExchangeId(readBuffer[0])) { // ICL exchange
                        // Offset stays 0 here, so the exchange id byte stays in the payload. An
                        // unknown first byte also keeps offset 0 and msgType 0.
                        msgType = ICL.CSP_QUOTE;
                        complete = true;
                        im = null;
                    }
                    break;
            }

        if (im == null) {
            debugMode |= 0x10;
            byte[] out = new byte[endIndex - offset];
            System.arraycopy(readBuffer, offset, out, 0, endIndex - offset);                       
            im = new ICLMessage(msgType, out); 
        } else {
        	debugMode |= 0x20;
        	byte[] imBytes = im.getData();
            byte[] out = new byte[endIndex - offset + imBytes.length];
            System.arraycopy(imBytes, 0, out, 0, imBytes.length);
            System.arraycopy(readBuffer, offset, out, imBytes.length, endIndex - offset);                       
            im = new ICLMessage(im.getMessageId(), out);
        }
        
        if (im.getStringData().indexOf((char)0xff) >= 0)
            debugMode = -1;
        
        } catch (Throwable e) {
            // Every failure, including the EOF exceptions above, is logged and rethrown as
            // "Connection broken" without the cause.
            GlobalSystem.getLogFacility().error().write(new Object[]{"ComStockConnector ", connectorId_, ": error reading data."});
            throw new ComStockException("Connection broken");                    
        }
        } while (!complete);        
        
        if (session_.getDebugLevel() >= 30)
            GlobalSystem.getLogFacility().debug().write(new Object[]{"Received: ", im});
        
        return im;
    }
    
    public void write(ICLMessage msg) throws ComStockException {
        try {
            synchronized (lock) {
                // STX and ETX are sent around the payload, so callers pass only the message body.
                out_.write(ICL.STX);
                out_.write(msg.getData());
                out_.write(ICL.ETX);
                if (session_.getDebugLevel() >= 30)
                    GlobalSystem.getLogFacility().debug().write(new Object[]{"Sent: ", msg.getStringData()});
            }
        } catch (Throwable e) {
            throw new ComStockException("Error writing message: " + msg.getStringData(), e);
        }
    }
}
