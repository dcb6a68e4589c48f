/*
 * Reads the first line of each file in a directory, treats it as the string form of an RMI
 * reference, and prints for each file the text that the reference's UnicastRef returns from
 * remoteToString. main declares the accepted options in a map from option name to {argument count,
 * mode} and hands that map to CmdArgParser. It then collects files with findFiles, whose filters
 * keep plain files, optionally only those matching a name pattern, and descend into subdirectories
 * when recursion is on. Each file gives one output line, "name: result". When reading or
 * converting fails, a stack trace or a fixed message takes the result's place, and any other error
 * ends the process with status 1.
 */
package com.zalrizo.rmi;

import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.UtilityFunctions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteObjectInvocationHandler;
import java.util.HashMap;

import sun.rmi.server.UnicastRef;

public class RMIDump {
	private static final String usageMessage = "Try to convert all files in the current directory to RMI references.\n" +
											   "Usage: java " + RMIDump.class.getName();
	
	private static final String helpOption = "help";
	/**
	 * Option mode stored at index 1 of each option's metadata array: REQUIRED_OPTION carries 1 and
	 * OPTIONAL_OPTION carries 0. The private constructor limits modes to these two constants.
	 */
	private static class OPTION_MODE {
		public static final OPTION_MODE REQUIRED_OPTION = new OPTION_MODE(1); 
		public static final OPTION_MODE OPTIONAL_OPTION = new OPTION_MODE(0);
		public int getValue() {
			return value;
		}
		private int value;
		private OPTION_MODE(int value) {
			this.value = value;
		}
	}
	private static final OPTION_MODE helpMode = OPTION_MODE.OPTIONAL_OPTION;
	private static final int helpArgCount = 0;
	
	
	private static final String recursiveOption = "recursive";
	private static final OPTION_MODE recursiveMode = OPTION_MODE.OPTIONAL_OPTION;
	private static final int recursiveArgCount = 0;
	/**
	 * Recursion stays off unless the recursive option is given.
	 */
	private static final Boolean defaultRecursive = Boolean.FALSE;
	
	private static final String dirOption = "dir";
	private static final OPTION_MODE dirMode = OPTION_MODE.OPTIONAL_OPTION;
	/**
	 * dir and filter each take one argument: the directory to scan (default ".") and the file name
	 * pattern.
	 */
	private static final int dirArgCount = 1;

	private static final String filterOption = "filter";
	private static final OPTION_MODE filterMode = OPTION_MODE.OPTIONAL_OPTION;
	private static final int filterArgCount = 1;

	private static final String absPathOption = "absPath";
	private static final OPTION_MODE absPathMode = OPTION_MODE.OPTIONAL_OPTION;
	private static final int absPathArgCount = 0;

	private static final String verboseOption = "verbose";
	private static final OPTION_MODE verboseMode = OPTION_MODE.OPTIONAL_OPTION;
	private static final int verboseArgCount = 0;

	
	/***************************************************
	 * This method takes a RMI reference (string representation and
	 * returns the string which results when RMI client invokes method
	 * remoteToString on the remote object.
	 * 
	 * @param reference string
	 *            The RMI reference.
	 * 
	 * @returns string
	 * 
	 * @exception java.lang.Throwable
	 *                if remoteToString failed for any reason.
	 */
	public static String refToString(String reference) throws java.lang.Throwable {
		Object obj = RMIUtilityFunctions.string_to_object(reference);
		// A stub that extends RemoteObject exposes its ref directly; otherwise the object is taken
		// to be a dynamic proxy whose handler is a RemoteObjectInvocationHandler. Either cast to
		// UnicastRef throws if the ref is of another type, and main reports that failure for the
		// file alone.
		if (obj instanceof RemoteObject)
			return ((UnicastRef)(((RemoteObject)obj).getRef())).remoteToString();
		else
			return ((UnicastRef)((RemoteObjectInvocationHandler)Proxy.getInvocationHandler(obj)).getRef()).remoteToString();
	}

	private static String stackTraceToString(Throwable e) {
		// Captures the whole stack trace as text so it can go into the file's output line instead
		// of to stderr.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
		PrintStream ps = new PrintStream(baos, true);
		e.printStackTrace(ps);
		return baos.toString();
	}


	private static File[] findFiles(String dir, String filter, boolean recursive) throws IOException {
		return findFiles(new File(dir), filter, recursive);
	}

	/**
	 * Without a filter only plain files are kept. With one, the shared patternFilter is given the
	 * pattern before listFiles runs. With recursion, each subdirectory's matches are appended
	 * after this directory's, depth first, e.g. a/x before a/b/y.
	 */
	private static File[] findFiles(File dir, String filter, boolean recursive) throws IOException {
		File[] result = null;
		if (!dir.isDirectory()) {
			throw new IOException("'"+dir.getAbsolutePath()+"' is not a directory.");
		}

		FileFilter fileFilter = filesOnlyFilter;
		if (null != filter) {
			patternFilter.setPattern(filter);
			fileFilter = patternFilter;
		}
		
		result = dir.listFiles(fileFilter);
		if (recursive) {
			File[] subDirs = dir.listFiles(dirsOnlyFilter);
			if (null != subDirs && subDirs.length > 0) {
				for(int i = 0, subDirsCount = subDirs.length; i < subDirsCount; i++) {
					result = UtilityFunctions.uniteArrays(result, findFiles(subDirs[i], filter, recursive));
				}
			}
		}
		return result;
	}
	
	/**
	 * Only the first line is read, giving null for an empty file, and the reader is closed even
	 * when reading fails.
	 */
	private static String readFirstLine(File file) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			return reader.readLine();
		}
	}
	
	public static void main(String[] args) {
		CmdArgParser cmdArgParser = null;
		// Stays false until the options are parsed, so a failure during parsing prints as one line
		// rather than a stack trace.
		boolean verbose = false;
			
		try {
			cmdArgParser = new CmdArgParser(args);
			HashMap<String, int[]> map =
				new HashMap<String, int[]>(PrimeNumbers.getNearestGreaterPrime(10));

			putOption(map, helpOption       , helpMode  , helpArgCount);
			putOption(map, recursiveOption  , recursiveMode  , recursiveArgCount);
			putOption(map, dirOption        , dirMode   , dirArgCount);
			putOption(map, filterOption     , filterMode, filterArgCount);
			putOption(map, absPathOption    , absPathMode, absPathArgCount);
			putOption(map, verboseOption    , verboseMode, verboseArgCount);

			cmdArgParser.setValidOptionMetaData(map);

			// Invalid arguments and the help option both print the usage text followed by syntax
			// generated from the same option map, then stop before scanning.
			if (!cmdArgParser.isValid() || cmdArgParser.isOptionSet(helpOption)) {
				System.out.println(usageMessage + CmdArgParser.generateValidSyntax(map));
				return;
			}

			verbose = cmdArgParser.isOptionSet(verboseOption);

			String filter = cmdArgParser.getOptionValue(filterOption, null);
			String directory = cmdArgParser.getOptionValue(dirOption, ".");
			boolean recursive = defaultRecursive.booleanValue();
			
			// The recursive option takes no argument: given, it turns recursion on.
			String recursiveStr = cmdArgParser.isOptionSet(recursiveOption) ? Boolean.TRUE.toString() : defaultRecursive.toString();
			try {
				recursive = Boolean.valueOf(recursiveStr).booleanValue();
			}
			catch(Throwable e) {
				System.out.println("Wrong parameter for option '"+recursiveOption+"'. Will be used default value '"+defaultRecursive.toString()+"'.");
			}
			
			File[] files = findFiles(directory, filter, recursive);

			// Results are gathered in one buffer and printed together at the end; when no file
			// matches, nothing is printed.
			if (null != files && files.length > 0) {
				StringBuffer output = new StringBuffer(1000);
				String reference = null;
				boolean absPath = cmdArgParser.isOptionSet(absPathOption);
				for (int i = 0, count = files.length; i < count; i++) {
					if (absPath)
						output.append(files[i].getAbsolutePath());
					else
						output.append(files[i].getName());
					output.append(": ");
					// A failure here only replaces this file's result, so the loop goes on to the
					// next file.
					try {
						reference = readFirstLine(files[i]);
						output.append(refToString(reference));
					}
					catch (Throwable e) {
						if (verbose)
							output.append(stackTraceToString(e));
						else
							output.append("Cannot read reference.");
					}
					output.append("\n");
				}
				System.out.println(output.toString());
			}
		}
		catch (Throwable e) {
			if (verbose)
				e.printStackTrace();
			else
				System.err.println(e);
			System.exit(1);
		}
	}
	
	
	private static HashMap putOption(HashMap<String, int[]> map, String option, OPTION_MODE value, int argCount) {
		// index 0: argument count, index 1: option mode
		int[] val = new int[2];
		val[0] = argCount;
		val[1] = value.getValue();
		map.put(option, val);
		return map;
	}

	/**
	 * Filters are single shared instances; patternFilter keeps the pattern from its most recent
	 * setPattern call.
	 */
	private static final FileFilter filesOnlyFilter = new FilesOnly_Filter();
	private static class FilesOnly_Filter implements FileFilter {
		public boolean accept(File file) {
			return file.isFile();
		}
	}

	private static class And_Filter {
		
	}

	private static final Pattern_Filter patternFilter = new Pattern_Filter();
	/**
	 * Accepts plain files whose names match pattern_ according to UtilityFunctions.isStringLike;
	 * the files-only check runs first.
	 */
	private static class Pattern_Filter extends FilesOnly_Filter {
		String pattern_;
		
		public String setPattern(String pattern) {
			String old = pattern_;
			pattern_ = pattern;
			return old;
		}

		public boolean accept(File file) {
			return super.accept(file) && UtilityFunctions.isStringLike(file.getName(), pattern_);
		}
	}
	
	private static final FileFilter dirsOnlyFilter = new DirsOnly_Filter();
	private static class DirsOnly_Filter implements FileFilter {
		public boolean accept(File file) {
			return file.isDirectory();
		}
	}

}
