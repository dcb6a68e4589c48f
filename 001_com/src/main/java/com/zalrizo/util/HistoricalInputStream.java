/*
 * Wraps a source stream and copies every byte actually read into an
 * AccessibleByteArrayOutputStream history, which callers inspect through getHistory. skip, mark,
 * reset and the other methods pass straight to the source without touching the history. Skipped
 * bytes are therefore missing from it, and bytes read again after reset are recorded a second
 * time.
 */
package com.zalrizo.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that redirects any input to a "history" buffer as well.
 *
 */
public class HistoricalInputStream extends InputStream {

  protected InputStream source_;
  protected AccessibleByteArrayOutputStream history_;

  public static final int DFLT_HISTORY_SIZE = 1024;

  /**
   * Subclasses using this constructor must initialize history_ and source_
   * themselves before the stream is used.
   */
  protected HistoricalInputStream() {}

  public HistoricalInputStream(InputStream is) {
    this(is,DFLT_HISTORY_SIZE);
  }
  public HistoricalInputStream(InputStream is, int historySize) {
    history_ = new AccessibleByteArrayOutputStream(historySize);
    setSource(is);
  }
  /**
   * @return The history buffer.
   */
  public AccessibleByteArrayOutputStream getHistory() {return history_;}
  public void setHistoryCapacity(int cap) {history_.setCapacity(cap);}
  public void resetHistory() {history_.reset();}
  public InputStream getSource() {return source_;}
  /**
   * Replacing the source clears the history, so it reflects only the new stream.
   */
  public void setSource(InputStream is) {
    source_ = is;
    resetHistory();
  }

  @Override
  public int read() throws IOException {
    // Only real bytes are recorded; the -1 returned at end of stream is not.
    int i = source_.read();
    if(i >= 0)
      history_.write(i);
    return i;
  }

  @Override
  public int read(byte [] b) throws IOException {
    int n = source_.read(b);
    if(n > 0)
      history_.write(b,0,n);
    return n;
  }

  @Override
  public int read(byte [] b, int off, int len) throws IOException {
    // Only the readLen bytes actually filled are copied, starting at off, not the whole requested
    // len.
    int readLen = source_.read(b, off, len);
    if(readLen > 0)
      history_.write(b, off, readLen);
    return readLen;
  }

  @Override
  public long skip(long n) throws IOException {
    return source_.skip(n);
  }

  @Override
  public int available() throws IOException {
    return source_.available();
  }

  @Override
  public void close() throws IOException {
    source_.close();
  }

  @Override
  public void mark(int readLimit) {
    source_.mark(readLimit);
  }

  @Override
  public void reset() throws IOException {
    source_.reset();
  }

  @Override
  public boolean markSupported() {
    return source_.markSupported();
  }
}
