package com.zalrizo.util.comstock.ctf;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.SBuffer;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.comstock.ComStockException;
import com.zalrizo.util.comstock.IField;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.value.Value;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * TCP Socket connector implementation for COMSTOCK CTF protocol.
 */
public class CTFConnector {

	// CTF value format
	protected static final SimpleDateFormat DATE_FORMAT_MMDDYY = new SimpleDateFormat(
			"MMddyy");

	/**
	 * Holds one TCP connection to a COMSTOCK server. It reads and writes CTF frames for the owning
	 * session.
	 */
	protected Object connectorId_;

	protected String host_;

	protected int port_;

	protected String login_;

	protected String password_;

	protected Socket socket_;

	protected OutputStream out_;

	protected InputStream in_;

	protected ByteArrayOutputStream frame_ = new ByteArrayOutputStream(10240);

	protected ByteArrayOutputStream outFrame_ = new ByteArrayOutputStream(10240);

	protected byte[] frameLengthBuffer_ = new byte[4];

	protected SBuffer tagBuf_ = new SBuffer(5);

	protected SBuffer readBuf_ = new SBuffer(1024);

	/**
	 * Set when parseMessage skips a bad frame and has already consumed the next frame's EOT byte.
	 * The next read() then starts straight at the signature and does not scan for EOT again.
	 */
	protected boolean isEOTRead_ = false;

	/**
	 * Volatile because disconnect() sets it on one thread while another thread is blocked in
	 * read(). It lets the reader return null after a deliberate close, and throw when the server
	 * dropped the connection.
	 */
	private volatile boolean closed;

	protected CTFSession session_;

	/**
	 * Serialises write() and disconnect(), so a frame is never written while the socket is being
	 * closed.
	 */
	private Object lock = new Object();

	/**
	 * Constructs CTFConnector object.
	 * 
	 * @param connectorId
	 *            unique connector Id
	 * @param host
	 *            host name or IP
	 * @param port
	 *            port number
	 * @param session
	 *            that this connector is assigned to.
	 * 
	 */
	public CTFConnector(Object connectorId, String host, int port,
			CTFSession session) {
		connectorId_ = connectorId;
		host_ = host;
		port_ = port;
		session_ = session;
		closed = false;
	}

	/**
	 * Connects to COMSTOCK Transfer Server.
	 * 
	 * @exception ComStockException
	 */
	public void connect() throws ComStockException {
		try {
			socket_ = new Socket(host_, port_);
			// Reset here so a reconnect after disconnect() is again treated as live, and end of
			// stream is again reported as an error.
			closed = false;

			if (session_.getDebugLevel() >= 20) {
				GlobalSystem.getLogFacility().debug().write(
						new Object[] { "Socket connected ", host_, ":" + port_ });
			}

			out_ = socket_.getOutputStream();
			// Buffered because every parse step below reads a single byte at a time.
			in_ = new BufferedInputStream(socket_.getInputStream(), 10240);
			// A fresh stream has no EOT already consumed from an earlier frame.
			isEOTRead_ = false;
		} catch (Throwable ex) {
			socket_ = null;
			throw new ComStockException("Cannot connect to " + host_
					+ " on port " + port_, ex);
		}
	}

	/**
	 * Disconnects from COMSTOCK data provider.
	 * 
	 * @exception ComStockException
	 */
	public void disconnect() throws ComStockException {
		// When not connected this returns without setting closed.
		if (!isConnected()) {
			return;
		}
		synchronized (lock) {
			closed = true;
			try {
				socket_.close();
			} catch (Throwable ex) {
				throw new ComStockException("Error disconnecting from " + host_,
						ex);
			} finally {
				// Cleared in finally, so isConnected() reports false even if close() threw.
				socket_ = null;
				if (session_.getDebugLevel() >= 20) {
					GlobalSystem.getLogFacility().debug().write(
							new Object[] { "Socket disconnected " });
				}
			}
		}
	}

	/**
	 * Returns true if connected.
	 * 
	 * @return connected flag.
	 */
	public boolean isConnected() {
		return (socket_ != null);
	}

	/**
	 * Reads full message from the socket and returns it as a CTFMessage object.
	 * 
	 * @return CTFMessage or NULL if connection was closed.
	 * @exception ComStockException
	 */
	public CTFMessage read() throws ComStockException {
		CTFMessage result = null;
		try {
			// read EOT first
			boolean eotFound = false;
			// Every byte before the first EOT is discarded, so the reader can resync onto a frame
			// boundary.
			do {
				if (isEOTRead_) {
					eotFound = true;
					isEOTRead_ = false;
					break;
				}
				int currentByte = in_.read();
				if (currentByte == CTF.EOT[0]) {
					eotFound = true;
					break;
				}
				if (currentByte == -1) {
					break;
				}
			} while (true);

			if (!eotFound) {
				if (closed) {
					return null; // it's ok - socket was closed
				} else {
					throw new ComStockException(
							"Socket was closed by server.");
				}
			}

			// get protocol signature
			int currentByte = in_.read();
			if (currentByte == -1) {
				if (closed) {
					return null; // it's ok - socket was closed
				} else {
					throw new ComStockException(
							"Socket was closed by server.");
				}
			}
			// Only the first byte of the 2.0 signature is accepted; any other byte aborts the
			// read.
			if (currentByte != CTF.PROTOCOL_SIGNATURE_20[0]) {
				throw new ComStockException("Unknown protocol signature");
			}

			// read frame length
			for (int i = 0; i < frameLengthBuffer_.length; i++) {
				// The frame length is 4 bytes and is decoded by CTF.ByteArrayToLength. It counts
				// only the bytes between the length field and the end of the body.
				currentByte = in_.read();
				if (currentByte == -1) {
					if (closed) {
						return null; // it's ok - socket was closed
					} else {
						throw new ComStockException(
								"Socket was closed by server.");
					}
				}
				frameLengthBuffer_[i] = (byte) currentByte;
			}
			int length = CTF.ByteArrayToLength(frameLengthBuffer_);

			// parse frame
			result = parseMessage(in_, length);
		} catch (Throwable t) {
			if (closed) {
				return null; // it's ok - socket was closed
			}
			// Unless the socket was closed deliberately, every failure, including the
			// ComStockExceptions thrown above, is logged here and replaced by a generic
			// "Connection broken". The original cause is not attached.
			GlobalSystem.getLogFacility().error().write(
					new Object[] { "ComStockConnector ", connectorId_,
							": error reading data, exception: ", t });
			throw new ComStockException("Connection broken");
		}

		return result;
	}

	/**
	 * creates tag number from byte array
	 * 
	 * @param tag
	 *            - tag in string byte representation
	 * @param length
	 *            - length of byte array
	 * @return integer tag number
	 */
	protected int createTag(char[] tag, int length) {
		// Builds the tag from decimal digit characters, last character as units. For "407": 7*1 +
		// 0*10 + 4*100 = 407.
		int res = 0;
		double tens = 1;

		for (int pos = 0; pos < length; pos++) {
			res += (tag[length - pos - 1] - '0') * tens;
			tens *= 10;
		}

		return res;
	}

	/**
	 * Parses tag value pairs of one frame. The frame data is read from the
	 * connector's input stream.
	 * 
	 * @param buf
	 *            not used; data is read from the connector's input stream.
	 * @param bufLen
	 *            length of the frame data.
	 * @return CTFMessage with parsed fields or null if no fields were read
	 */
	protected CTFMessage parseMessage(InputStream buf, int bufLen)
			throws ComStockException, IOException {
		// The buf parameter is ignored; all data comes from in_. currentBytesRead counts tag
		// bytes, '=', value bytes and each terminator, and is compared against bufLen.
		CTFField field = null;
		int tag;
		IntToObjectHashMap fieldMap = new IntToObjectHashMap();
		char curChar;
		boolean valueParsed;
		int currentBytesRead = 0;

		// readBuf_ collects the raw frame text for error logs and for the CTFMessage that is
		// built.
		readBuf_.setLength(0);

		try {
			while (true) {
				valueParsed = false;
				StringBuffer tmpBuf = new StringBuffer(100);
				field = null;

				// read tag
				tagBuf_.setLength(0);
				int currentByte = in_.read();
				if (currentByte == -1) {
					if (closed) {
						return null; // it's ok - socket was closed
					} else {
						throw new ComStockException(
								"Socket was closed by server.");
					}
				}
				curChar = (char) currentByte;
				// A tag runs up to '='. No length limit applies while scanning it.
				while (curChar != '=') {
					tagBuf_.append(curChar);
					readBuf_.append(curChar);
					currentBytesRead++;
					currentByte = in_.read();
					if (currentByte == -1) {
						if (closed) {
							return null; // it's ok - socket was closed
						} else {
							throw new ComStockException(
									"Socket was closed by server.");
						}
					}
					curChar = (char) currentByte;
				}

				readBuf_.append(curChar);
				currentBytesRead++;

				// read value
				while (!valueParsed) {
					currentByte = in_.read();
					if (currentByte == -1) {
						if (closed) {
							return null; // it's ok - socket was closed
						} else {
							throw new ComStockException(
									"Socket was closed by server.");
						}
					}
					curChar = (char) currentByte;
					// A value ends at '|', at ETX, or when the counted bytes reach bufLen. The
					// terminating byte goes into readBuf_ but not into the value.
					if (curChar == '|' || curChar == CTF.ETX[0]
							|| currentBytesRead >= bufLen) {
						valueParsed = true;
					} else {
						tmpBuf.append(curChar);
					}
					readBuf_.append(curChar);
					currentBytesRead++;
				}

				String value = new String(tmpBuf);

				tag = createTag(tagBuf_.getValue(), tagBuf_.length());

				// make field with CTF type
				switch (CTFField.getType(tag)) {
				// Integer tags drop any fractional part, so "12.7" becomes 12. An empty or
				// unparsable value yields a field with 0 instead of failing the frame.
				case Value.typeInteger:
					boolean parseError = true;
					try {
						if (!UtilityFunctions.isEmpty(value)) {
							int dotIndex = value.indexOf('.');
							if (dotIndex != -1) {
								value = value.substring(0, dotIndex);
							}
							field = new CTFField(tag, Integer.parseInt(value));
							parseError = false;
						}
					} catch (NumberFormatException ne) {
						GlobalSystem.getLogFacility().error().write(
								new Object[] {
										"Integer parse error, data: ",
										value,
										", frame: ",
										readBuf_,
										", exception: ",
										ne
								});
					}
					if (parseError) {
						field = new CTFField(tag, 0);
					}
					break;
				case Value.typeLong:
					parseError = true;
					try {
						if (!UtilityFunctions.isEmpty(value)) {
							int dotIndex = value.indexOf('.');
							if (dotIndex != -1) {
								value = value.substring(0, dotIndex);
							}
							field = new CTFField(tag, Long.parseLong(value));
							parseError = false;
						}
					} catch (NumberFormatException ne) {
						GlobalSystem.getLogFacility().error().write(
								new Object[] {
										"Long parse error, data: ",
										value,
										", frame: ",
										readBuf_,
										", exception: ",
										ne
								});
					}
					if (parseError) {
						field = new CTFField(tag, 0);
					}
					break;
				case Value.typeUTCTimestamp:
					parseError = true;
					try {
						if (!UtilityFunctions.isEmpty(value)) {
							field = new CTFField(tag, Value.typeUTCTimestamp,
									(long) (Double.parseDouble(value) * 1000L));
							parseError = false;
						}
					} catch (NumberFormatException ne) {
						GlobalSystem.getLogFacility().error().write(
								new Object[] {
										"UTCTimestamp parse error, data: ",
										value,
										", frame: ",
										readBuf_,
										", exception: ",
										ne
								});
					}
					if (parseError) {
						field = new CTFField(tag, Value.typeUTCTimestamp, 0L);
					}
					break;
				case Value.typeDouble:
					parseError = true;
					try {
						if (!UtilityFunctions.isEmpty(value)) {
							field = new CTFField(tag, Double.parseDouble(value));
							parseError = false;
						}
					} catch (NumberFormatException ne) {
						GlobalSystem.getLogFacility().error().write(
								new Object[] {
										"Double parse error, data: ",
										value,
										", frame: ",
										readBuf_,
										", exception: ",
										ne
								});
					}
					if (parseError) {
						field = new CTFField(tag, 0.0);
					}
					break;
				case CTFField.typeMMDDYY:
					parseError = true;
					try {
						if (!UtilityFunctions.isEmpty(value)) {
							// A 5-character date is left-padded to fit MMddyy, so "10524" is
							// parsed as "010524".
							synchronized (DATE_FORMAT_MMDDYY) {
								field = new CTFField(tag, Value.typeDate,
										DATE_FORMAT_MMDDYY.parse(value.length() == 5 ? "0"
												+ value
												: value));
							}
							parseError = false;
						}
					} catch (ParseException e) {
						GlobalSystem.getLogFacility().error().write(
								new Object[] { "Date parse error, data: ",
										value, ", frame: ", readBuf_,
										", exception: ", e });
					}
					if (parseError) {
						field = new CTFField(tag, Value.typeDate, 0L);
					}
					break;
				default:
					field = new CTFField(tag, value);
					break;
				}

				// A repeated tag in one frame replaces the earlier field.
				fieldMap.put(tag, field);

				// check maybe end of stream is reached
				if (currentBytesRead >= bufLen) {
					if (curChar != CTF.ETX[0]) {
						currentByte = in_.read();
						if (currentByte == -1) {
							if (closed) {
								return null; // it's ok - socket was closed
							} else {
								throw new ComStockException(
										"Socket was closed by server.");
							}
						}
						curChar = (char) currentByte;
						while (curChar != CTF.EOT[0]) {
							readBuf_.append(curChar);
							currentByte = in_.read();
							if (currentByte == -1) {
								if (closed) {
									return null; // it's ok - socket was
									// closed
								} else {
									throw new ComStockException(
											"Socket was closed by server.");
								}
							}
							curChar = (char) currentByte;
						}
						isEOTRead_ = true;
						GlobalSystem.getLogFacility().warning().write(
								new Object[] { "Skip bad frame: ", readBuf_ });
				
						fieldMap.clear();
					}
					break;
				}
			}
		} catch (IOException e) {
			GlobalSystem.getLogFacility().error().write(
					new Object[] { "ComStockConnector ", connectorId_,
							": read message data : ", readBuf_,
							": error reading data, exception: ", e });
			throw e;
		}

		// Field order in the array follows the map's iteration order, not arrival order.
		if (fieldMap.size() > 0) {
			IField[] fields = new IField[fieldMap.size()];
			{
				int count = 0;
				IntToObjectHashMap.Entry entry = fieldMap.getFirstEntry();
				while (entry != null) {
					fields[count] = (IField) entry.getValue();
					entry = fieldMap.getNextEntry();
					count++;
				}
			}

			return new CTFMessage(fieldMap, fields, readBuf_.toString());
		}

		// Reached for a skipped bad frame, so callers get null both here and after a deliberate
		// close.
		return null;
	}

	/**
	 * Writes CTFMessage into establishes connection.
	 * 
	 * @param message
	 *            CTFMessage to write to connection.
	 * @exception ComStockException
	 */
	public void write(CTFMessage message) throws ComStockException {
		try {
			synchronized (lock) {
				// Frame layout is EOT, signature, 4-byte body length, body, ETX. The length
				// excludes ETX and the header.
				byte[] msgBuf = message.toByteArray();
				outFrame_.reset();
				outFrame_.write(CTF.EOT);
				outFrame_.write(CTF.PROTOCOL_SIGNATURE_20);
				outFrame_.write(CTF.LengthToByteArray(msgBuf.length));
				outFrame_.write(msgBuf);
				outFrame_.write(CTF.ETX);
				byte[] res = outFrame_.toByteArray();
				out_.write(res);
				if (session_.getDebugLevel() >= 30) {
					GlobalSystem.getLogFacility().debug().write(
							new Object[] { "Sent: ", CTF.FrameToText(res) });
				}
			}
		} catch (Throwable e) {
			// Only the text of the cause is kept in the message.
			throw new ComStockException("Error writing message: " + message
					+ ", " + e);
		}
	}

	/**
	 * Returns true if message passes symbol filter.
	 * 
	 * @param msg
	 *            CTFMessage object to check.
	 * @return true if message passes symbol filter.
	 */
	protected boolean isSymbolMatchFilter(CTFMessage msg) {
		// Tag 5 carries the symbol. A message without it always passes the filter.
		IField symbolField = msg.getField(CTF.TOKEN_SYMBOL_TICKER);
		if (symbolField == null) {
			return true;
		}
		return session_.isSymbolMatchFilter(symbolField.getValue()
				.stringValue());
	}
}
