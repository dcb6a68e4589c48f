/*
 * Runs a report export on a repeating timer. Each run writes the report level to a local text file
 * and then uploads that file to each FTP destination in the spec. The constructor schedules an
 * ExporterTimerTask on one java.util.Timer held in a static field, so all exporters share its
 * single background thread. The report is looked up through its manager on the first run and kept
 * in the report field for later runs. If a cached report fails with RPTAccessException, it is
 * looked up again and the export runs once more.
 */
package com.zalrizo.report.util.importexport;

import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.SocketException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Timer;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/** <p>Implements "delayed-exporter" functionality, according to spec  */
public class RPTReportByTimerExporter {
	
	//----------------------------------------------------------------------------
	//							Instance variables definition
	//----------------------------------------------------------------------------
	
	private RPTReportByTimerExporterSpec spec;
	private IRPTReport report;
	private static Timer timer = null;
	
	//----------------------------------------------------------------------------
	//							Constructors definition
	//----------------------------------------------------------------------------
	
	public RPTReportByTimerExporter(RPTReportByTimerExporterSpec spec) {
		this.spec = spec;
		if (timer == null) {
			timer = new Timer();
		}
		// Spec values are in seconds and java.util.Timer takes milliseconds, so a frequency of 60
		// becomes a period of 60000.
		timer.schedule(new ExporterTimerTask(),
				this.spec.getDelayBeforeFirstExportingInSeconds()*1000,
				this.spec.getFrequencyOfExportingInSeconds()*1000);
	}
	
	//----------------------------------------------------------------------------
	//							Functions definition
	//----------------------------------------------------------------------------
		
	private void exportReport() throws IOException, RPTAccessException,
			XMLException, BadConfigFileException {
		// The append flag is false, so each run overwrites the previous local file.
		Writer out = new PrintWriter(new BufferedWriter(new FileWriter(spec
				.getOutputLocalResource(), false)));
		try {
		// Without a format resource, the listed report fields are written tab-delimited. Otherwise
		// the XML format config is parsed again on every run.
		if (spec.getFormatResource() == null) {
			RPTLevelExporter.export(spec.getReportFields(), report, spec.getReportLevel(), spec
					.getReportFilter(), true, "txt",
					"\t", out, null);
		} else {
			IRPTImportExportConfig config = new RPTImportExportConfig(new XMLData(spec
					.getFormatResource()));
			RPTLevelExporter.export(config, report, spec.getReportLevel(), spec
					.getReportFilter(), true, "txt",
					out, null);
		}
		} finally {
		// Closing before the upload flushes the buffered writer, so the whole file is sent.
		out.close();
		}
		// Destinations are tried in order. An exception from one skips the rest and reaches the
		// handler in onTimerEvent.
		for (int i = 0; i < spec.getFtpDestinations().length; i++) {
			URL ftp = spec.getFtpDestinations()[i];
			uploadToFtp(ftp);
		}
	}

	// the user info part of the URL may carry the ftp password, so it is left out of log messages
	private static String toLoggableUrl(URL url) {
		return url.getProtocol() + "://" + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : "") + url.getFile();
	}

	private void uploadToFtp(URL ftp) throws SocketException, IOException, FileNotFoundException {
		FTPClient client = new FTPClient();
		try {
			// A URL without a port reports -1, in which case the client's default port is used.
			if (ftp.getPort() > 0) {
				client.connect(ftp.getHost(), ftp.getPort());
			} else {
				client.connect(ftp.getHost());
			}
			// If the connect reply is not positive, the method ends quietly and only the
			// disconnect below runs.
			if (FTPReply.isPositiveCompletion(client.getReplyCode())) {
				String login = null;
				String password = null;
				String userInfo = ftp.getUserInfo();
				if (userInfo != null) {
					// userInfo such as user:secret splits into login user and password secret; a
					// missing part stays null.
					StringTokenizer st = new StringTokenizer(userInfo, ":", false);
					if (st.hasMoreTokens()) {
						login = st.nextToken();
					}
					if (st.hasMoreTokens()) {
						password = st.nextToken();
					}
				}
				if (client.login(login, password)) {
					String resource = ftp.getFile();
					// The file is stored under the path plus .tmp and then renamed, so the target
					// name only appears once the transfer has finished.
					String tempResource = resource+".tmp";
					File sourceFile = new File(spec.getOutputLocalResource());
					FileInputStream fis = new FileInputStream(sourceFile);
					if (client.storeFile(tempResource, fis)) {
						fis.close();
						if (!client.rename(tempResource, resource)) {
							GlobalSystem.getLogFacility().warning().write(
									RPTReportByTimerExporter.class.getSimpleName()+": " +
											"Cannot rename file at ftp server. Exporter spec = " + spec + " url="+toLoggableUrl(ftp));
						}
					} else {
						fis.close();
						GlobalSystem.getLogFacility().warning().write(
								RPTReportByTimerExporter.class.getSimpleName()+": " +
										"Cannot store file to ftp server. Exporter spec = " + spec + " url="+toLoggableUrl(ftp));
						
					}
				} else {
					GlobalSystem.getLogFacility().warning().write(
							RPTReportByTimerExporter.class.getSimpleName()+": " +
									"Cannot login to ftp server. Exporter spec = " + spec + " url="+toLoggableUrl(ftp));
				}
			}
		} finally {
			// Disconnect errors are ignored so they don't hide an exception from the upload.
			if (client.isConnected()) {
				try {
					client.disconnect();
				} catch (IOException ioe) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Returns null after logging a warning when either the manager or the report cannot be found;
	 * onTimerEvent then skips the run.
	 */
	protected IRPTReport getReport() throws RPTAccessException {
		IRPTReportManager manager = RPTSystem.getReportManager(spec.getReportManagerName());
		if (manager == null) {
			GlobalSystem.getLogFacility().warning().write(
					RPTReportByTimerExporter.class.getSimpleName()+": " +
					"Cannot reach report manager \"" + spec.getReportManagerName() + 
					"\", report \"" + spec.getReportName() + "\" will not be exported.");
			return null;
		}
		IRPTReport report = manager.getReport(spec.getReportName());
		if (report == null) {
			GlobalSystem.getLogFacility().warning().write(
					RPTReportByTimerExporter.class.getSimpleName()+": " +
					"Cannot reach report \"" + spec.getReportName() + 
					"\" on a manager\"" + spec.getReportManagerName() + 
					"\", report will not be exported.");
			return null;
		}
		return report;
	}

	/** TimerTask to be executed by Timer */
	protected class ExporterTimerTask extends TimerTask {
		protected void onTimerEvent() {
			try {
				// canBeRetried is true only when the report came from an earlier run. A report
				// that was just fetched is not fetched again on failure.
				boolean canBeRetried = true;
				if (report == null) {
					report = getReport();
					canBeRetried = false;
				}
				if (report != null) {
					try {
						RPTReportByTimerExporter.this.exportReport();
					} catch (RPTAccessException rae) {
						// A stale cached report is replaced and the export runs one more time. A
						// second failure goes to the catch below.
						if (canBeRetried) {
							report = getReport();
							if (report != null) {
								RPTReportByTimerExporter.this.exportReport();
							}
						} else throw rae;
					}
				}
			} catch (Throwable t) {
				// Every failure, including Errors, is logged with the spec and not rethrown from
				// the task.
				GlobalSystem.getLogFacility().error().write(
						RPTReportByTimerExporter.class.getSimpleName()+": " +
						"Cannot export report data. Exporter spec = [" + spec + "]");
				GlobalSystem.getLogFacility().error().write(t);
			}
		}
	}
	
}
