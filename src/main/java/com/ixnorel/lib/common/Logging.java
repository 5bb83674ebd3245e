/*
 * Sets up application logging: a root-logger handler prints each record as a padded message
 * followed by class, method, line and timestamp, and tee streams copy System.out and System.err to
 * several sinks, such as the console plus out.txt and err.txt. The handler writes through
 * System.out when it publishes, so log lines follow whatever redirection is active. The tee
 * streams are kept in static fields, so later addPrintOut calls extend them instead of replacing
 * the system streams.
 */
package com.ixnorel.lib.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Logging {
	
	// Private LOGGER
	private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

	// Public date format
	public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy HH'h'mm'm'ss.SSS's'");

	// Data
	private final static String PADDING = "                                         ";
	
	// Private redirection print files
	private static File sFileOut;
	private static File sFileErr;

	// Private logger for stream copy
	private static LogPrintStream sLogOut;
	private static LogPrintStream sLogErr;

	// Log print stream
	private static class LogPrintStream extends OutputStream {
		List<OutputStream> mStreams;
		
		public LogPrintStream(List<OutputStream> streams) {
			mStreams = streams;
		}
		
		@Override
		public void write(int b) throws IOException {
			
			for (OutputStream out:mStreams) {
				out.write(b);
			}
		}
	    @Override
	    public void write(byte[] b, int off, int len) throws IOException {
	    	
	    	for (OutputStream out:mStreams) {
	    		out.write(b, off, len);
	    	}
	    }
	    
	    public void addOut(OutputStream out) {

	    	// A null list, which the list-taking redirectPrintOutputs can pass in, is created on
	    	// the first add.
	    	if (mStreams == null) {
	    		mStreams = new ArrayList<OutputStream>();
	    	}
	    	mStreams.add(out);
	    }
	}
	
	// Build message
	private static String buildMessage(LogRecord record) {

		// Finds the line by walking the current stack for the first frame whose method name equals
		// the record's source method. Matching is by name only, and the line stays 0 when nothing
		// matches.
		StackTraceElement[] callers = Thread.currentThread().getStackTrace();
		int lineNumber = 0;
		for (int i=0; i<callers.length; i++) {
			if (callers[i].getMethodName().equals(record.getSourceMethodName())) {
				lineNumber = callers[i].getLineNumber();
				break;
			}
		}
		
		// Pads the message up to the next multiple of the padding length L: a 5-character message
		// gets L-5 spaces, and one of exactly L characters gets a full L more. String.valueOf
		// prints a null message as null.
		return new StringBuilder(String.valueOf(record.getMessage()))
			      .append(PADDING.substring(0, PADDING.length() - String.valueOf(record.getMessage()).length() % PADDING.length()))
			      .append(" [")
			      .append(record.getSourceClassName())
			      .append(".")
			      .append(record.getSourceMethodName())
			      .append("()#")
			      .append(lineNumber)
			      .append(" ")
			      .append(DATE_FORMATTER.format(LocalDateTime.now()))
			      .append("]")
			      .toString();
	}

	
	/*
	 *  Default handler for all logger: enforce this logging format
	 */ 
	public static class DefaultHandler extends Handler {
		
		@Override
		public void publish(final LogRecord record) {
			System.out.println(buildMessage(record));
		}
	
		@Override
		public void flush() {
			
		}
	
		@Override
		public void close() throws SecurityException {
			
		}
	}
	
	/**
	 * Set default logging formatter for the global LOGGER
	 */
	public static void setDefaultLogging() {
		
		// Remove all handler and add our handler 
		Logger rootLogger =  Logger.getLogger("");
		// Every existing root handler, including the default console handler, is removed so this
		// format replaces it instead of appearing alongside it.
		Handler[] handlers = rootLogger.getHandlers();
	    for(Handler handler : handlers) {
	        rootLogger.removeHandler(handler);
	    }
		
		rootLogger.addHandler(new DefaultHandler());
	}
	

	
 
	/**
	 * Set the output and error streams to a file
	 */
	public static void redirectPrintOutputs(final String rootDirectory) {
		
		// Get out file
		sFileOut = new File(rootDirectory + "/out.txt");
		sFileErr = new File(rootDirectory + "/err.txt");
		
		// Create directory
        sFileOut.getParentFile().mkdirs();
		// Missing files are created up front. The FileOutputStreams below truncate existing files,
		// so each run starts with empty files.
		if (sFileOut.exists() == false) {
			try {
				sFileOut.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (sFileErr.exists() == false) {
			try {
				sFileErr.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

    	
    	// Set output stream
    	LOGGER.info("Redirected print output to " + sFileOut.getAbsolutePath());
    	// These two messages are logged before System.out is replaced, so they reach only the
    	// previous output and not out.txt.
    	LOGGER.info("Redirected print error to " + sFileErr.getAbsolutePath());

		List<OutputStream> streamsOut = new ArrayList<OutputStream>();
		// The current System.out is captured before it is replaced, so console output continues
		// alongside the file.
		streamsOut.add(System.out);
		try {
			streamsOut.add(new FileOutputStream(sFileOut));
			// If the file cannot be opened, the exception skips this line and System.out stays as
			// it was.
			System.setOut(new PrintStream(sLogOut = new LogPrintStream(streamsOut)));
		} catch (IOException e) {
			e.printStackTrace();
		}

		List<OutputStream> streamsErr = new ArrayList<OutputStream>();
		streamsErr.add(System.err);
		try {
			streamsErr.add(new FileOutputStream(sFileErr));
	    	System.setErr(new PrintStream(sLogErr = new LogPrintStream(streamsErr)));
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	Date date = new Date();
    	// This banner goes through the new tee streams, marking the start of each run in both
    	// files and on the console.
    	System.out.println(date.toString() + "\r\n"
    			+ sFileOut.getAbsolutePath()+ "\r\n"
    			+ "---------------Application started------------------\r\n");
    	System.err.println(date.toString() + "\r\n"
    			+ sFileErr.getAbsolutePath() + "\r\n"
    			+ "---------------Application started------------------\r\n");
	}
	
    
	/**
	 * Set the output and error streams to a file
	 */
	public static void redirectPrintOutputs(List<OutputStream> outStreams, List<OutputStream> errStreams) {
		
		// Output
		sLogOut = new LogPrintStream(outStreams);
		// The given lists become the only sinks; include the current System.out or System.err in
		// them to keep console output.
		System.setOut(new PrintStream(sLogOut));
		
		// Error
		sLogErr = new LogPrintStream(errStreams);
		System.setErr(new PrintStream(sLogErr));
 	}


	/**
	 * Add log output stream and/or error stream
	 */
	public static void addPrintOut(OutputStream out, OutputStream err) {
		
		// Check
		if (out!=null) {
			// With no earlier redirection, the new stream becomes the sole target of System.out
			// and the console stops receiving output; otherwise the stream is appended to the
			// existing tee.
			if (sLogOut == null) {
				List<OutputStream> streams = new ArrayList<OutputStream>();
				streams.add(out);
				sLogOut = new LogPrintStream(streams);
				System.setOut(new PrintStream(sLogOut));
			} else {
				sLogOut.addOut(out);
			}
		}
		
		if (err!=null) {
			if (sLogErr == null) {
				List<OutputStream> streams = new ArrayList<OutputStream>();
				streams.add(err);
				sLogErr = new LogPrintStream(streams);
				System.setErr(new PrintStream(sLogErr));
			} else {
				sLogErr.addOut(err);
			}
		}
	}


	/**
	 * Return file for output print redirection
	 */
	public static File getFileOut() {
		// Null until the rootDirectory variant of redirectPrintOutputs has run.
		return sFileOut;
	}
	/**
	 * Return file for error print redirection
	 */
	public static File getFileErr() {
		return sFileErr;
	}	
}
