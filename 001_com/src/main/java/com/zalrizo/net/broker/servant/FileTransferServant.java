/*
 * Serves files under a configured root directory through three commands. list walks the whole tree
 * and sends one reply with a packed entry per file or directory: relative path, size and UTC
 * modification time. send streams files that sit directly inside the root, in chunks of lines
 * holding one character per byte. sendViaFtp zips a file under the root, uploads it to an FTP
 * server and deletes the archive. The send path shares one byte buffer and one char buffer guarded
 * by bufferLock, and getFileInfo shares a parts list and a formatter guarded by fileInfoLock. init
 * creates the single-thread executor used by the async helpers, and close shuts it down.
 */
package com.zalrizo.net.broker.servant;

import com.zalrizo.collections.list.ArrayDeque;
import com.zalrizo.ftp.FtpUtils;
import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.string.SimpleSplitUnite;
import com.zalrizo.util.string.SplitUniteHelper;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileTransferServant extends ConfigurableServant
{
    public FileTransferServant(XMLData xmlData)
    {
        // Defaults are root ".", line length 128, line count 32 and FTP port 21, which gives a
        // chunk buffer of 128 * 32 = 4096.
        this(names(xmlData, STANDARD_NAME), new File(xmlData.getAttributeStringValue(ATTR_ROOT, ".")),
                xmlData.getAttributeStringValue(ATTR_FTP_SERVER, ""), xmlData.getAttributeIntegerValue(ATTR_FTP_PORT, DEFAULT_FTP_PORT),
                xmlData.getAttributeStringValue(ATTR_FTP_USERNAME, ""), xmlData.getAttributeStringValue(ATTR_FTP_PASSWORD, ""),
                xmlData.getAttributeStringValue(ATTR_FTP_DEST_FOLDER, ""), xmlData.getAttributeIntegerValue(ATTR_MAX_LINE_LENGTH, 128),
                xmlData.getAttributeIntegerValue(ATTR_MAX_LINE_NUMBER, 32));
    }

    public FileTransferServant(Collection<String> names, File rootDir, String ftpServer, int ftpPort, 
            String ftpUsername, String ftpPassword, String ftpDestFolder, int maxLineLength, int maxLineNumber)
    {
        super(names);
        this.rootDir = rootDir;
        this.ftpServer = ftpServer;
        this.ftpPort = ftpPort;
        this.ftpUsername = ftpUsername;
        this.ftpPassword = ftpPassword;
        this.ftpDestFolder = ftpDestFolder;
        this.maxLineLength = Math.max(1, maxLineLength);    // maxLineLength >= 1
        this.maxLineNumber = Math.max(1, maxLineNumber);    // maxLineNumber >= 1

        fileInfoLock = new Object();
        fileInfoParts = new ArrayList<String>(3);
        // Listing timestamps are in UTC. This formatter is shared, so it is only used under
        // fileInfoLock.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        bufferLock = new Object();
        // The buffer holds one chunk of up to maxLineNumber lines of maxLineLength characters
        // each.
        int bufferSize = this.maxLineLength * this.maxLineNumber;
        byteBuffer = new byte[bufferSize];
        charBuffer = new char[bufferSize];
    }

    @Override
    public void performNormal(ICommunicationOutput link, Message message) throws IOException
    {
        List<String> body = message.body();
        // A request with an empty body gets no reply at all.
        if (body.size() > 0)
        {
            String firstWord = body.get(0);
            switch (firstWord)
            {
            case COMMAND_LIST:
                doList(link, message);
                break;

            case COMMAND_SEND:
            	List<String> fileParts = new ArrayList<String>(3);
                List<String> errors = new ArrayList<String>(2);
                // Each body word after the command is a packed spec of name, offset and size.
                // Missing parts are padded with empty strings, so the defaults apply: offset 0 and
                // size up to the end of the file.
                for (int i = 1, n = body.size(); i < n; ++i)
                {
                	String base = body.get(i);
                    errors.clear();
                    fileParts.clear();
                    
                	SplitUnite_.split(body.get(i), fileParts);
                	// A spec that splits into nothing is skipped without any reply.
                	if (!fileParts.isEmpty())
                	{
	                	String fname = fileParts.get(0);
	                    while (fileParts.size() < 3)
	                        fileParts.add("");
	
	                    long offset = parse(fileParts.get(1), 0, "offset", errors);
	                    long size = parse(fileParts.get(2), Long.MAX_VALUE, "size", errors);
	                    
	                    // A bad offset or size rejects only that spec. The error reply echoes the
	                    // raw spec and every parse error, and the loop continues with the next
	                    // spec.
	                    if (errors.isEmpty())
	                    {
	                        doSend(link, message, base, fname, offset, size);
	                    }
	                    else
	                    {
	                        link.send(message.makeErrorReply().add(firstWord).add(base).addAll(errors));
	                    }
	                }
                }
                
                break;

            case COMMAND_SEND_VIA_FTP:
            	String fnameWhole = null;
            	
            	try
            	{
            		// Only the name part of each spec is used. The first IOException ends the
            		// whole loop. The error reply carries the send command word, the spec being
            		// processed at that moment and the exception message.
            		for (int i = 1, n = body.size(); i < n; i++)
            		{
            			List<String> payLoad = new ArrayList<String>(3);
                	
            			fnameWhole = body.get(i);
            			SplitUnite_.split(body.get(i), payLoad);
            	
            			if (!payLoad.isEmpty())
            				zipAndFtpFile(payLoad.get(0), link, message);
            		}
            	}
            	catch (IOException t)
            	{
            		link.send(message.makeErrorReply().add(COMMAND_SEND).add(fnameWhole).add(t.getMessage()));
            	}
            	
            	break;
            	
            default:
                // An unknown first word gets an error reply that quotes it.
                link.send(message.makeErrorReply().add("unknown command <" + firstWord + ">"));
                break;
            }
        }
    }
    
    /**
     * Zips the file into an archive beside it, named with an underscore and a UTC date and time
     * suffix plus .zip. It then uploads the archive and replies with the destination path. A
     * non-null status from the upload is an error text and is thrown as an IOException. If
     * createZipArchive returns false, nothing is uploaded, no reply is sent and nothing is thrown.
     */
    private void zipAndFtpFile (String fname, ICommunicationOutput link, Message message) throws IOException
    {
    	GlobalSystem.getLogFacility().debug().write("zipAndFtpFile", "Attempting to zip and ftp the '" + fname + "'...");
    	
		DateFormat dateFormat = new SimpleDateFormat("_yyyyMMdd_HHmmss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	
		File source = new File(rootDir, fname);
		// A name that resolves outside the root after canonicalization, such as ../x, is rejected
		// with the file-does-not-exist message.
		if (!isInsideRoot(source))
			throw new IOException("file does not exist: " + fname);

		String fnamePath = source.getAbsolutePath();
    	String zippedName = new String(fnamePath + dateFormat.format(new Date()) + ".zip");
    	File zippedFile = new File(zippedName);
    	
    	try
    	{
    		if (ZipUtils.createZipArchive(zippedName, fnamePath))
    		{
    			String status = FtpUtils.sendFileToFTPServer(ftpServer, ftpPort, ftpUsername, ftpPassword, zippedName, ftpDestFolder);
    			if (null != status)
    				throw new IOException(status);
    			String payload = zippedFile.getName();
    			link.send(message.makeNormalReply().add(COMMAND_SEND_VIA_FTP).add("see '" + ftpDestFolder + "/" + payload + "' on 'transfer@ftp.example'"));
    		}
    	}
    	finally
    	{
    		// This runs after a failed upload too, so the local archive is always removed.
    		zippedFile.delete();
    	}
    }
    
    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. Appending
     * the separator to the prefix stops a sibling such as /data/root2 from matching the root
     * /data/root.
     */
    private boolean isInsideRoot(File f) throws IOException
    {
        String root = rootDir.getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        return path.equals(root) || path.startsWith(prefix);
    }

    /**
     * An empty string yields the default with no error. A negative number yields the default and a
     * "negative" error, and a non-number leaves the default and records a "bad" error. Example:
     * "-5" for offset returns 0 and adds "negative offset: -5".
     */
    long parse(String s, long defaultValue, String msg, List<String> errors)
    {
        long result = defaultValue;
        if (!s.isEmpty())
        {
            try
            {
                result = Long.parseLong(s);
                if (result < 0)
                {
                    result = defaultValue;
                    errors.add("negative " + msg + ": " + s);
                }
            }
            catch (NumberFormatException ex)
            {
                errors.add("bad " + msg + ": " + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Runs doList on the executor created in init. Throwables are only logged as warnings, because
     * no caller is waiting for the result.
     */
    void doListAsync(final ICommunicationOutput link, final Message message)
    {
        executor.execute(new Runnable() {
            public void run()
            {
                try
                {
                    doList(link, message);
                }
                catch (Throwable t)
                {
                    GlobalSystem.getLogFacility().warning().write(t);
                }
            }
        });
    }

    void doSendAsync(final ICommunicationOutput link, final Message message, final String baseName, final String fname, final long offset, final long size)
    {
        executor.execute(new Runnable() {
            public void run()
            {
                try
                {
                    doSend(link, message, baseName, fname, offset, size);
                }
                catch (Throwable t)
                {
                    GlobalSystem.getLogFacility().warning().write(t);
                }
            }
        });
    }

    /**
     * Walks depth-first with an explicit stack of directories, starting at the root. Every file
     * and directory below the root, but not the root itself, adds one entry, and all entries go
     * into a single reply. Directories whose listFiles returns null, such as unreadable ones, are
     * skipped.
     */
    void doList(ICommunicationOutput link, Message message) throws IOException
    {
        Message reply = message.makeNormalReply().add(COMMAND_LIST);
        ArrayDeque<File> dirs = new ArrayDeque<File>();
        dirs.push(rootDir);
        while (!dirs.isEmpty())
        {
            File[] files = dirs.pop().listFiles();
            if (files != null)
            {
                for (File f : files)
                {
                    reply.add(getFileInfo(f));
                    if (f.isDirectory())
                        dirs.push(f);
                }
            }
        }

        link.send(reply);
    }

    /**
     * Offset and size are clamped to the file. For a 1000-byte file, offset 900 with size 500
     * sends 100 bytes, and offset 2000 sends nothing. Each chunk reply carries the spec, the
     * current file info and the position where the chunk starts, followed by its data lines. A
     * final reply with the end position and no data marks completion.
     */
    void doSend(ICommunicationOutput link, Message message, String baseName, String fname, long offset, long size) throws IOException
    {
        File f = new File(rootDir, fname);
        // A name with a directory part, such as sub/a.log, has a different parent and gets the
        // does-not-exist error.
        if (f.getParentFile().equals(rootDir) && f.isFile())      // only files directly inside the root directory are sent
        {
            long length = f.length();
            if (offset > length)
                offset = length;

            long sizeMax = length - offset;
            if (size > sizeMax)
                size = sizeMax;        

            try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
            {
                raf.seek(offset);
                long toSend = size;
                int maxReadSize = byteBuffer.length;
                int readSize = 0;
                while (toSend > 0)
                {
                    // The header is built before reading, so its position is where this chunk
                    // begins.
                    Message reply = message.makeNormalReply().add(COMMAND_SEND).add(baseName).add(getFileInfo(f)).add(String.valueOf(raf.getFilePointer()));
                    // The buffers are shared by every call, so reading, converting and splitting
                    // all happen under one lock. Sending happens outside the lock.
                    synchronized (bufferLock)
                    {
                        // Reads at most one buffer's worth of bytes. read may return fewer bytes
                        // than asked, and -1 at an early end of file stops the loop.
                        readSize = raf.read(byteBuffer, 0, (int)Math.min(toSend, (long)maxReadSize));
                        if (readSize == -1)
                            break;

                        toSend -= readSize;

                        byteToChar(byteBuffer, 0, charBuffer, 0, readSize);

                        fillMessageFromBuffer(charBuffer, 0, readSize, reply.body());
                    }

                    link.send(reply);
                }

                Message reply = message.makeNormalReply().add(COMMAND_SEND).add(baseName);
                reply.add(getFileInfo(f));
                reply.add(String.valueOf(raf.getFilePointer()));

                link.send(reply);
            }
            catch (IOException ex)
            {
                // Read errors go to the client as an error reply instead of being thrown. Chunks
                // that were already sent are not withdrawn.
                link.send(message.makeErrorReply().add(COMMAND_SEND).add(baseName).add(ex.getMessage()));
            }
        }
        else
        {
            link.send(message.makeErrorReply().add(COMMAND_SEND).add(baseName).add("file does not exist: " + fname));
        }
    }

    /**
     * Packs the path relative to the root in URI form, the length and the UTC modification time.
     * Because File.toURI ends an existing directory's URI with a slash, directory entries end with
     * a slash.
     */
    String getFileInfo(File f)
    {
        synchronized (fileInfoLock)
        {
            fileInfoParts.clear();

            String name = rootDir.toURI().relativize(f.toURI()).getPath();

            fileInfoParts.add(name);
            fileInfoParts.add(String.valueOf(f.length()));
            fileInfoParts.add(dateFormat.format(f.lastModified()));

            return SplitUnite_.unite(fileInfoParts);
        }
    }

    /**
     * Maps each byte to the char with the same unsigned value from 0 to 255, so binary content
     * becomes exactly one char per byte. For example, byte -1 becomes char 255.
     */
    void byteToChar(byte[] bytes, int bytesOffset, char[] chars, int charsOffset, int length)
    {
        for (int i = 0; i < length; ++i)
        {
            chars[charsOffset + i] = (char)(bytes[bytesOffset + i] & 0xFF);
        }
    }

    /**
     * Cuts the chars into lines of at most maxLineLength. For example, 300 chars with a line
     * length of 128 give lines of 128, 128 and 44.
     */
    void fillMessageFromBuffer(char[] chars, int begin, int length, Collection<String> message)
    {
        for (int start = begin, end = start + length; start < end; )
        {
            int stop = Math.min(start + maxLineLength, end);
            message.add(new String(chars, start, stop - start));
            start = stop;
        }
    }
    
    @Override
    public void init()
    {
        // If creating the executor throws, the base class is closed again so the servant is not
        // left half-initialized.
        super.init();
        boolean ok = false;
        try
        {
            executor = Executors.newSingleThreadExecutor();
            ok = true;
        }
        finally
        {
            if (!ok)
                super.close();
        }
    }

    @Override
    public void close()
    {
        // The field is cleared before shutdown. shutdown lets queued tasks finish but accepts no
        // new ones, and the base close still runs if shutdown throws.
        try
        {
            ExecutorService oldExecutor = executor;
            executor = null;
            oldExecutor.shutdown();
        }
        finally
        {
            super.close();
        }
    }

    /**
     * Set in init and cleared in close. Only the async helpers use it.
     */
    private ExecutorService executor;

    private final File rootDir;
    private final String ftpServer;
    private final int ftpPort;
    private final String ftpUsername;
    private final String ftpPassword;
    private final String ftpDestFolder;
    
    private final int maxLineLength;
    private final int maxLineNumber;

    private final Object fileInfoLock;
    private final List<String> fileInfoParts;
    private final DateFormat dateFormat;
    private final Object bufferLock;
    private final byte[] byteBuffer;
    private final char[] charBuffer;

    /**
     * Packs and splits both send specs and file-info entries.
     */
    public final static SplitUniteHelper SplitUnite_ = new SplitUniteHelper(new SimpleSplitUnite('|', '!'));

    public static final String STANDARD_NAME = "LOGS";

    public static final String ATTR_ROOT          = "root";
    public static final String ATTR_FTP_SERVER    = "ftp.server";
    public static final String ATTR_FTP_PORT      = "ftp.port";
    public static final String ATTR_FTP_USERNAME  = "ftp.username";
    public static final String ATTR_FTP_PASSWORD  = "ftp.password";
    public static final String ATTR_FTP_DEST_FOLDER = "ftp.destFolder";

    public static final String ATTR_MAX_LINE_LENGTH = "maxLineLength";
    public static final String ATTR_MAX_LINE_NUMBER = "maxLineNumber";

    public static final String COMMAND_LIST   = "list";
    public static final String COMMAND_SEND   = "send";
    public static final String COMMAND_SEND_VIA_FTP   = "sendViaFtp";

    public static final int DEFAULT_FTP_PORT = 21;
    
}
