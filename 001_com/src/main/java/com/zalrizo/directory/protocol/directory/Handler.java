package com.zalrizo.directory.protocol.directory;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.util.GlobalSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL Stream Handler for directory protocol.
 <pre>
 URL url = new URL("directory://ElTrader/Engine/Config/system.xml"); 
 Assert.assertEquals("directory", url.getProtocol());
 Assert.assertEquals("ElTrader/Engine/Config/system.xml", url.getPath());
 
 String resource = ResourceLoader.loadAsString("directory://ElTrader/TMS/Config/system.xml"); 
 InputStream is = new URL("directory://ElTrader/Engine/Config/system.xml").openStream();
 byte[] buff = new byte[is.available()];
 byte[] ret = new byte[is.read(buff)];
 System.arraycopy(buff,0, ret,0, ret.length );
 String resource = UtilityFunctions.bytesToString(ret);
 
 OutputStream os = new URL("directory://Test/t.xml").openConnection().getOutputStream();
 String resource = UtilityFunctions.bytesToString(<bytes to be written into file>);
 try (OutputStreamWriter sw = new OutputStreamWriter(os,  StandardCharsets.ISO_8859_1)) {
    PrintWriter pw = new PrintWriter(sw);
        pw.println(resource);
    }
 
 </pre>
 */
public class Handler extends URLStreamHandler {

	/** Directory URL prefix. */
	private static final String DIRECTORY_PREFIX = "directory://";

	@Override
	protected void parseURL(URL u, String spec, int start, int limit) {
		if (! spec.startsWith(DIRECTORY_PREFIX)) throw new IllegalArgumentException("directory protocol URLs must start with 'directory://', but '" + spec + "' was provided");
		setURL(u, "directory", null, -1, null, null, spec.substring(DIRECTORY_PREFIX.length()), null, null);
	}

	/**
	 * Rebuilds the string form from the path alone, matching what parseURL accepts.
	 */
	@Override
	protected String toExternalForm(URL u) {
		return DIRECTORY_PREFIX + u.getPath();
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		return new DirectoryUrlConnection(u);
	}
	
	/**
	 * Directory URL connection.
	 */
	protected static class DirectoryUrlConnection extends URLConnection {
		/** Input stream for this resource. */
		protected InputStream is_;
		
		/** Output stream for this resource. */
		protected OutputStream os_;

		/**
		 * Constructor.
		 * @param url The URL to connect to.
		 */
		public DirectoryUrlConnection(URL url) {
			super(url);
		}

		/**
		 * Only marks the connection as connected; the directory is read or written lazily by the
		 * stream getters.
		 */
		@Override
		public void connect() {
			connected = true;
		}

		@Override
		public synchronized InputStream getInputStream() throws IOException {
			try {
				// Loaded once per connection; later calls return the same stream, already advanced
				// by any earlier reads.
				if (is_ == null) is_ = new ByteArrayInputStream(SimpleDirectoryAccess.retrieveResource(getURL().getPath()).getDirectoryValue());
				return is_;
			} catch (DirectoryException de) {
				// Logged here and rethrown as IOException, since this method can only throw
				// IOException.
				GlobalSystem.getLogFacility().error().write(de);
				throw new IOException(de);
			}
		}
		
		@Override
		public synchronized OutputStream getOutputStream() throws IOException {
			// Bytes are buffered in memory; nothing reaches the directory until the stream is
			// closed.
			if (os_ == null) os_ = new DirectoryOutputStream(getURL().getPath());
			return os_;
		}
		
		@Override
		public String getContentType() {
			if (contentType == null) {
				// Guessed from the path's file name through the JDK FileNameMap; it stays null for
				// unknown names, and then the lookup repeats on the next call.
				contentType = URLConnection.getFileNameMap().getContentTypeFor(url.getPath());
			}
			return contentType;
		}
		private String contentType = null;
	}

	/**
	 * Class to written data in output stream to {@link  com.zalrizo.directory.DirectoryResource}
	 */
	protected static class DirectoryOutputStream extends ByteArrayOutputStream {

		/** Name of directory resource.*/
		protected String path_;

		/**
		 * Create an output stream for {@link  com.zalrizo.directory.DirectoryResource} with the given name.
		 * @param path directory resource name
		 */
		public DirectoryOutputStream(String path) {
			this.path_ = path;
		}

		@Override
		public void close() throws IOException {
			try {
				// Each close stores the full buffered content as the resource value at path_.
				SimpleDirectoryAccess.storeResource(path_, new DefaultDirectoryResource(toByteArray()));
			} catch (DirectoryException de) {
				GlobalSystem.getLogFacility().error().write(de);
				throw new IOException(de);
			}
		}
	}
}
