/*
 * Lists, and optionally downloads, files held by servants on every configured broker server. For
 * each Server entry it opens a logging, timed-read socket link and finds the servants matching the
 * servant pattern through the registrar. It asks each servant for its file list, filtered by the
 * file pattern. It then either requests an FTP transfer or streams each file into a local tree
 * under the root directory, with one subdirectory per servant. The listings are kept sorted in
 * nested TreeMaps and printed after the link is closed. Each server runs in its own try block, so
 * an error prints its text and the next server is tried.
 */
package com.zalrizo.net.broker.cmdline.tools;

import com.zalrizo.net.broker.daemon.DaemonMain;
import com.zalrizo.net.broker.link.ICommunicationLink;
import com.zalrizo.net.broker.link.LoggingCommunicationLink;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.net.broker.link.ReconnectingCommunicationLinkFactory;
import com.zalrizo.net.broker.link.SocketCommunicationLink;
import com.zalrizo.net.broker.link.TimedReadCommunicationLink;
import com.zalrizo.net.broker.servant.FileTransferServant;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.string.IStringTransformer;
import com.zalrizo.util.string.SimpleEscapingStringTransformer;
import com.zalrizo.util.warden.scheduler.TimerAsSchedulerFactory;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class DownloadLogs {
    
    /**
     * Applied to servant names before they are used as directory names under the root.
     */
    static final IStringTransformer FilenameTransformer_ = new SimpleEscapingStringTransformer("_:C\\B/S");

    private static final String USER_OPTION = "me";
    private static final String SERVANT_OPTION = "servant";
    private static final String DEFAULT_SERVANT_PATTERN = Pattern.quote("LOGS") + ".*";
    private static final String FILE_OPTION = "file";
    private static final String DEFAULT_FILE_PATTERN = ".*";
    private static final String TIMEOUT_OPTION = "timeout";
    private static final String DEFAULT_TIMEOUT = "2m";
    private static final String ROOT_OPTION = "root";
    private static final String DEFAULT_ROOT = "./logs";
    private static final String DOWNLOAD_OPTION = "download";
    private static final String DEFAULT_DOWNLOAD = "false";
    private static final String DOWNLOAD_VIA_FTP_OPTION = "downloadViaFtp";
    private static final String DEFAULT_DOWNLOAD_VIA_FTP = "false";
    private static final String REGISTRAR_OPTION = "registrar";
    private static final String DEFAULT_REGISTRAR = "Registry";
    private static final String SERVER_TAG = "Server";

    public static void main(final String[] args) {
        final CmdArgParser parser = new CmdArgParser(args);
        final Map<String, int[]> map = new HashMap<String, int[]>();
        map.put("bootstrapDataFile", new int[] {1, 1});
        map.put(TIMEOUT_OPTION, new int[] {1, 0});
        map.put(USER_OPTION, new int[] {1, 0});
        map.put(SERVANT_OPTION, new int[] {1, 0});
        map.put(FILE_OPTION, new int[] {1, 0});
        map.put(ROOT_OPTION, new int[] {1, 0});
        map.put(DOWNLOAD_OPTION, new int[] {1, 0});
        map.put(DOWNLOAD_VIA_FTP_OPTION, new int[] {1, 0});
        parser.setValidOptionMetaData(map);
        if (!parser.isValid()) {
            System.out.println(parser.getErrorsString());
            System.out.println(CmdArgParser.generateValidSyntax(map));
            return;
        }
        final String user = parser.getOptionValue(USER_OPTION, System.getProperty("user.name"));
        final Pattern servantP = Pattern.compile(parser.getOptionValue(SERVANT_OPTION, DEFAULT_SERVANT_PATTERN));
        final Pattern fileP = Pattern.compile(parser.getOptionValue(FILE_OPTION, DEFAULT_FILE_PATTERN));
        final long reconnectTimeout = TimeUnitUtil.valueOf(parser.getOptionValue(TIMEOUT_OPTION, DEFAULT_TIMEOUT), TimeUnit.MILLISECONDS);
        // A relative root resolves against the working directory, so by default files go to a logs
        // folder there.
        final File root = new File(parser.getOptionValue(ROOT_OPTION, DEFAULT_ROOT));
        final boolean downloadViaFtp = Boolean.parseBoolean(parser.getOptionValue(DOWNLOAD_VIA_FTP_OPTION, DEFAULT_DOWNLOAD_VIA_FTP));
        // The two flags are parsed independently. In the per-file loop the FTP flag takes
        // precedence, and with neither flag set only the listing is produced.
        final boolean download = Boolean.parseBoolean(parser.getOptionValue(DOWNLOAD_OPTION, DEFAULT_DOWNLOAD));

        final String bootstrapFile = parser.getOptionValue("bootstrapDataFile");
        final XMLData bootstrapData = new XMLData(bootstrapFile);
        DaemonMain.initializeGlobalSystem(bootstrapData);
        final XMLData cbCfgData = ReconnectingCommunicationLinkFactory.findCommunicationBrokerConfig(bootstrapData, true);
        final String registar = cbCfgData.getAttributeStringValue(REGISTRAR_OPTION, DEFAULT_REGISTRAR);
        final TimerAsSchedulerFactory schedulerFactory = new TimerAsSchedulerFactory();
        for (Iterator i = cbCfgData.getDocumentPartsByTagName(SERVER_TAG); i.hasNext();) {
            final XMLData cData = (XMLData)i.next();
            System.out.println(cData);
            try {
                // Outer keys are servant names and inner keys are file names. TreeMap keeps both
                // levels sorted for printing, and a repeated file name replaces the earlier entry.
                final Map<String, Map<String,RemoteFileInfo>> allServantFiles = new TreeMap<String, Map<String,RemoteFileInfo>>();
                final Socket socket = SocketFactoryManager.createClientSocket(cData);
                try (ICommunicationLink link = LoggingCommunicationLink.newInstance(cData, TimedReadCommunicationLink.getFactory().newInstance(reconnectTimeout, schedulerFactory, new SocketCommunicationLink(socket, cData, false)))) {
                    final List<ListServants.ServantInfo> servants = ListServants.getAllServants(link, registar, user, servantP, new ArrayList<ListServants.ServantInfo>());
                    for (ListServants.ServantInfo sId : servants) {
                        final String servantName = sId.getServantName();
                        // Entries whose connection name equals the servant name are skipped and
                        // not asked for files.
                        if (!sId.getConnectionName().equals(servantName)) {
                            final List<RemoteFileInfo> files = getAllRemoteFiles(link, servantName, user, fileP, new ArrayList<RemoteFileInfo>());
                            Map<String, RemoteFileInfo> servantFiles = allServantFiles.get(servantName);
                            if (servantFiles == null) {
                                servantFiles = new TreeMap<String, RemoteFileInfo>();
                                allServantFiles.put(servantName, servantFiles);
                            }
                            for (RemoteFileInfo rFile : files) {
                                final String fileName = rFile.getName();
                                servantFiles.put(fileName, rFile);
                                if (downloadViaFtp) {
                                    downloadRemoteFileViaFtp(link, servantName, user, fileName);
                                } else if (download) {
                                    // Files land at root/<transformed servant name>/<remote file
                                    // name>, and the remote name may include subdirectories.
                                    final File rootDir = new File(root, FilenameTransformer_.forward(servantName));
                                    final File localFile = new File(rootDir, fileName);
                                    // Both canonical checks must pass. A remote name such as
                                    // "../x", or an absolute path, resolves outside the servant
                                    // directory and is skipped with a message instead of being
                                    // written.
                                    if (!isWithin(rootDir, localFile) || !isWithin(root, localFile)) {
                                        System.out.println("skipping " + servantName + "\t" + fileName);
                                        continue;
                                    }
                                    // Creates any missing directories implied by the file name
                                    // before the RandomAccessFile opens the file.
                                    localFile.getParentFile().mkdirs();
                                    downloadRemoteFile(link, servantName, user, fileName, localFile);
                                }
                            }
                        }
                    }
                }

                // Printed only after the whole server is processed. An exception anywhere above
                // jumps to the catch and skips this listing, including entries already gathered.
                for (Map.Entry<String, Map<String,RemoteFileInfo>> en : allServantFiles.entrySet()) {
                    System.out.println(en.getKey());
                    for (RemoteFileInfo rF : en.getValue().values()) {
                        System.out.println("\t" + rF.getDate() + "\t" + rF.getSize() + "\t" + rF.getName());
                    }
                }
            } catch (Throwable err) {
                System.out.println(err.toString());
            }
        }
    }
    
    /**
     * Sends "list" to one servant and reads a single reply whose first body line must be "list".
     * An empty body or any other first line throws a RuntimeException carrying the message. Each
     * later line is split with FileTransferServant.SplitUnite_ and read as name, size and date.
     * Lines with fewer than three fields are ignored, and only names the pattern matches in full
     * are added. Results are appended to the caller's collection, which is returned.
     */
    static <C extends Collection<RemoteFileInfo>> C getAllRemoteFiles(final ICommunicationLink link, final String servantName, final String user, final Pattern pattern, final C ret) throws IOException {
        ListServants.sendMessage(link, new Message(servantName, user).add("list"));
        final Message m = ListServants.recvMessage(link, user);
        final List<String> body = m.body();
        if (body.isEmpty() || !body.get(0).equals("list")) {
            throw new RuntimeException("unexpected message\n" + m);
        }
        final int l = body.size();
        for (int i = 1; i < l; ++i) {
            final List<String> fData = FileTransferServant.SplitUnite_.split(body.get(i));
            if (fData.size() >= 3) {
                final String name = fData.get(0);
                if (pattern.matcher(name).matches()) {
                    ret.add(new RemoteFileInfo(name, fData.get(1), fData.get(2)));
                }
            }
        }
        return ret;
    }

    /**
     * Opens the local file read-write without truncating it, sends the request, then consumes
     * replies until the final one. A reply that is not "send" for this file, or that has fewer
     * than four body lines, is skipped. In a data reply, body.get(3) is the offset to seek to, and
     * lines from index 4 on are written in sequence. A reply of exactly four lines carries the
     * final length, and setting it cuts off any older, longer content.
     */
    static void downloadRemoteFile(final ICommunicationLink link, final String servantName, final String user, final String fileName, final File localFile) throws IOException {
        try (final RandomAccessFile raF = new RandomAccessFile(localFile, "rw")) {
            ListServants.sendMessage(link, new Message(servantName, user).add("send").add(fileName));
            outer: for (;;) {
                final Message m = ListServants.recvMessage(link, user);
                final List<String> body = m.body();
                final int bodyLen = body.size();
                if (bodyLen < 4 || !body.get(0).equals("send") || !body.get(1).equals(fileName)) {
                    continue;
                }
                // A non-numeric value throws NumberFormatException, which propagates up to main
                // and ends work on this server.
                final long newLen = Long.parseLong(body.get(3));
                if (bodyLen == 4) {
                    raF.setLength(newLen);
                    break outer;
                } else {
                    raF.seek(newLen);
                    for (int i = 4; i < bodyLen; ++i) {
                        raF.write(toByteArray(body.get(i)));
                    }
                }
            }
        }
    }

    /**
     * Requests an FTP transfer and reads exactly one reply. The second body line is printed only
     * when the first is "sendViaFtp"; otherwise nothing is shown. No local file is written here.
     */
    static void downloadRemoteFileViaFtp(final ICommunicationLink link, final String servantName, final String user, final String fileName) throws IOException {
        ListServants.sendMessage(link, new Message(servantName, user).add("sendViaFtp").add(fileName));
        final Message m = ListServants.recvMessage(link, user);
        final List<String> body = m.body();
        final int bodyLen = body.size();
        if (bodyLen >= 2 && body.get(0).equals("sendViaFtp")) {
        	final String reply = body.get(1);
        	System.out.println("Reply: " + reply);
        }
    }
    
    /**
     * Compares canonical paths, so "." and ".." and symbolic links are resolved first. The
     * separator is appended so that a sibling such as /data/logs2 does not count as inside
     * /data/logs. The base directory itself also fails the test.
     */
    private static boolean isWithin(final File base, final File file) throws IOException {
        final String basePath = base.getCanonicalPath();
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Keeps only the low eight bits of each char, so a line carries one byte per character. For
     * example, U+00E9 becomes 0xE9 and U+0141 becomes 0x41.
     */
    static byte[] toByteArray(final String line) {
        final int len = line.length();
        final byte[] ret = new byte[len];
        for (int i = 0; i < len; ++i) {
            ret[i] = (byte)line.charAt(i);
        }
        return ret;
    }
    
    /**
     * Holds one listing entry. Size and date stay as the text the servant sent and are printed
     * without parsing.
     */
    public static class RemoteFileInfo {
        private final String name;
        private final String size;
        private final String date;
        
        public RemoteFileInfo(final String name, final String size, final String date) {
            this.name = name;
            this.size = size;
            this.date = date;
        }

        public String getName() {
            return name;
        }

        public String getSize() {
            return size;
        }

        public String getDate() {
            return date;
        }

    }
}
