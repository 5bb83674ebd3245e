/*
 * Adapts the jssc serial library to ISerialPort and keeps a live list of available port names. The
 * constructor starts a daemon thread that polls every second, preferring Devcon's device-manager
 * names and falling back to jssc's own list, and tells listeners when the set changes; the
 * constructor blocks until the first poll completes. Callers open a port by name, and its COM
 * token is extracted for jssc. Stored line parameters are pushed to the port at open and on each
 * setParams while it is open. Reads and writes translate jssc failures into the library's
 * SerialPortException and report the bytes transferred to every registered listener.
 */
package com.ixnorel.lib.common.serial.ctrl;

import com.pelderen.lib.Log;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.ISerialPort;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.serial.model.StopBits;
import com.ixnorel.lib.devcon.Devcon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

public class SerialPortJssc implements ISerialPort {
    /**
     * Matches "COM" followed by any digits, including none, so a bare "COM" inside a word also
     * matches; extractComPortString keeps the last match.
     */
    public static final Pattern PATTERN_COM_PORT = Pattern.compile("COM\\d*");

    /**
     * Name exactly as passed to open, such as a device-manager label; mSerialPortComName holds the
     * COM token derived from it.
     */
    String mSerialPortFullName = null;
    String mSerialPortComName = null;
    /**
     * Null until open and again after close; isOpen and getPortName treat null as closed.
     */
    SerialPort mSerialPort = null;
    /**
     * Line settings kept across opens; the defaults are 38400 baud, 8 data bits, 1 stop bit and no
     * parity.
     */
    Baudrate mBaudrate = Baudrate.BAUDRATE_38400;
    DataBits mDataBits = DataBits.DATABITS_8;
    StopBits mStopBits = StopBits.STOPBITS_1;
    Parity mParity = Parity.PARITY_NONE;

    /**
     * Copy-on-write, so the poll thread and the I/O methods can iterate while other threads add or
     * remove listeners.
     */
    List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    /**
     * Changed only by the poll thread, and handed out as the same live list by getPortNames and
     * onPortListUpdated.
     */
    List<String> mSerialPortNames=new CopyOnWriteArrayList<String>(); 

    public SerialPortJssc() {
    	// Released after the first poll, so a new instance already holds its initial port list.
    	final CountDownLatch latch=new CountDownLatch(1);
    	Log.printOut("Init SerialPortJssc");
    	Thread portUpdateMonitor = new Thread(new Runnable() {
    		@Override
    		public void run() {
    			while(true){
    				boolean hasNameChanged=false;
    				List<String> names=null;
    				//get the port names using the devcon executable
    				//to access the windows devicemanager to access the serial ports
    				if(Devcon.exists()){
    					try{
    						names=Devcon.getPortNames();
    					}
    					catch(Exception e){} 
    					if(names==null)names=new ArrayList<>();
    				}
    				// Devcon yields null when it throws and an empty list when it finds nothing;
    				// in both cases the jssc enumeration is used instead.
    				if(names==null||names.size()<=0){
    					//use jssc utility class to get the port names
    					names=new ArrayList();
    					for(String name:SerialPortList.getPortNames()){
    						names.add(name);
    					}
    				}
    				//add the new names
    				for(String name:names){
    					if(!mSerialPortNames.contains(name)){
    						Log.printOut("Found port name: " + name);
    						mSerialPortNames.add(name);
    						hasNameChanged=true;
    					}
    				}
    				//remove the deleted names
    				for(String name:mSerialPortNames){
    					if(!names.contains(name)){
    						mSerialPortNames.remove(name);
    						hasNameChanged=true;
    					}
    				}
    				// Listeners are told only when an add or remove happened, and they receive the
    				// shared list, not a copy.
    				if(hasNameChanged){
    					for (Listener listener : mListeners) {
    						listener.onPortListUpdated(mSerialPortNames);
    					}			
    				}
    				if(latch.getCount()>0)latch.countDown();
    				QuietWrapper.sleep(1000);
    			}
    		}
    	},"JSSC update ports");
    	// A daemon, so the endless poll does not keep the process alive.
    	portUpdateMonitor.setDaemon(true);
    	portUpdateMonitor.start();
        try {
	       	// If this wait is interrupted, the constructor returns before the first poll finishes
	       	// and the list may still be empty.
	       	latch.await();
	    } catch (InterruptedException e) {
	       	e.printStackTrace();
	    }
    }

	/**
	 * Returns the last COM token in the string, or the string unchanged when nothing matches. For
	 * example, "USB COMBO (COM7)" matches "COM" and then "COM7", so the result is "COM7".
	 */
	public String extractComPortString(String str) {
		if (str == null)
			return str;
		Matcher matcher = PATTERN_COM_PORT.matcher(str);
		while (matcher.find()) {
			str = matcher.group();
		}
		return str;
	}

	/**
	 * Does nothing while the port is closed; open calls it again so the stored settings reach the
	 * port.
	 */
	private void applyParams() throws SerialPortException {
		if (isOpen()) {
			try {
				mSerialPort.setParams(mBaudrate.getValue(),
						mDataBits.getValue(), mStopBits.getValue(),
						mParity.getValue());
			} catch (jssc.SerialPortException e) {
				throw new SerialPortException(e.getPortName(),e.getMethodName(),e.getExceptionType());
			}
		}
	}

    public String getFullName(){
    	return mSerialPortFullName;
    }	

	@Override
	public boolean isOpen() {
		if (mSerialPort == null)
			return false;
		return mSerialPort.isOpened();
	}

	@Override
	public void purgeRxBuffer() {
		// Drains at most 256 stale bytes, waiting 1 ms for each. The first timeout, or any other
		// exception, ends the drain without being reported.
		int max = 256;
		try {
			for (int i = 0; i < max; i++) {
				final byte[] buffer = mSerialPort.readBytes(1, 1);
				System.out.println(String.format("Found dirty byte 0x%02X",
						buffer[0] & 0xFF));
			}
		} catch (Exception e) {
			return;
		}
		return;
	}

	@Override
	public void open(String portString) throws SerialPortException {
        mSerialPortFullName=portString;
        mSerialPortComName=extractComPortString(portString);
		// jssc needs the bare COM name, so a device-manager label such as "USB Serial Port (COM3)"
		// becomes "COM3".
		mSerialPort = new SerialPort(mSerialPortComName);
		try {
			mSerialPort.openPort();
		    applyParams();
		} catch (jssc.SerialPortException e) {
			throw new SerialPortException(e.getPortName(),e.getMethodName(),e.getExceptionType());
		}
	}

	@Override
	public void setParams(Baudrate baudrate, DataBits dataBits,
			StopBits stopBit, Parity parity) throws SerialPortException {
		// The values are stored even when the port is closed, and are applied on the next open.
		mBaudrate = baudrate;
		mDataBits = dataBits;
		mStopBits = stopBit;
		mParity = parity;
		applyParams();
	}

	@Override
	public void close() throws SerialPortException {
		// Closing a port that is not open does nothing.
		if (mSerialPort == null) return;
		// The port reference is dropped whether or not closePort succeeds, so isOpen reports false
		// afterwards.
		try {
			mSerialPort.closePort();
			mSerialPort=null;
		} catch (jssc.SerialPortException e) {
			mSerialPort=null;
			throw new SerialPortException(e.getPortName(),e.getMethodName(),e.getExceptionType());
		}
	}

	@Override
	public byte readByte(int timeout) throws SerialPortException {
		// jssc returns exactly the requested single byte or throws, so index 0 exists here.
		byte[] b = readBytes(1, timeout);
		return b[0];
	}

	@Override
	public byte[] readBytes(int size, int timeout) throws SerialPortException {
		try {
			byte[] b=mSerialPort.readBytes(size, timeout);
			// Listeners see only bytes that were read successfully.
			for (Listener listener : mListeners) {
				listener.onBytesRead(b);				
			}
			return b;
		} catch (jssc.SerialPortException e) {
			throw new SerialPortException(e.getPortName(),e.getMethodName(),e.getExceptionType());
		}
		 catch (SerialPortTimeoutException e) {
				throw new SerialPortException(e.getPortName(),e.getMethodName(),e.getMessage());
		}
		 catch (Exception e) {
				// Any other exception, such as calling this before a port is opened, is reported
				// under this method name.
				throw new SerialPortException(getPortName(),"readBytes",e.getMessage());
		}
	}

	@Override
	public void writeBytes(byte[] bytes) throws SerialPortException {
		try {
			mSerialPort.writeBytes(bytes);
		} catch (jssc.SerialPortException e) {
			throw new SerialPortException(e.getPortName(),e.getMethodName(),e.getExceptionType());
		}
		 catch (Exception e) {
				throw new SerialPortException(getPortName(),"writeBytes",e.getMessage());
		}
		// Listeners are told only after the write has succeeded.
		for (Listener listener : mListeners) {
			listener.onBytesWritten(bytes);			
		}
	}

	@Override
	public String getPortName() {
		if(mSerialPort==null) return "";
		return mSerialPort.getPortName();
	}
	
	@Override
	public List<String> getPortNames(){
		return mSerialPortNames;
	}

	@Override
	public void resetPort(String portName){
		// Without the devcon executable this does nothing; the name is matched against Devcon's
		// device-manager display names.
		if(!Devcon.exists())return;
		Devcon.restartPort(portName);
	}

	@Override
	public void addListener(Listener listener) {
		// A listener already present by equals is ignored, so it is notified once per event.
		int i=mListeners.indexOf(listener);
		if(i==-1){
			mListeners.add(listener);
		}
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}
}
