/*
 * Runs the external devcon tool through NativeExeLoader to list and restart serial-port devices,
 * parsing its "hwids =ports" output. Each query passes a listener that gathers stdout and, when
 * the process exits, parses it and offers a success flag to a one-slot queue; the calling thread
 * blocks on that queue with take. PortDescriptor holds one device's hardware path, display name
 * and COM token, and pulls the VID, PID and MI fields out of the path. The name-based helpers
 * build on listPortsDescriptor, so restarting by name lists the ports again first.
 */
package com.ixnorel.lib.devcon;

import com.pelderen.lib.NativeExeLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Devcon {

	/**
	 * Matches a bracketed COM token of one to three digits, such as "(COM12)"; callers strip the
	 * brackets.
	 */
	public static final Pattern PATTERN_COM_PORT = Pattern
			.compile("\\(COM[0-9]{1,3}\\)");
	/**
	 * Hardware-id fields; PortDescriptor keeps only the hex digits after each prefix.
	 */
	public static final Pattern PATTERN_VID = Pattern.compile("VID_[A-Fa-f0-9]{4}");
	public static final Pattern PATTERN_PID = Pattern.compile("PID_[A-Fa-f0-9]{4}");
	public static final Pattern PATTERN_MI = Pattern.compile("MI_[A-Fa-f0-9]{2}");

	private static NativeExeLoader exe = new NativeExeLoader("devcon");

    /**
     * After construction each id field holds the text after its prefix, or is empty when the path
     * lacks it: "VID_ABCD" gives "ABCD" and "MI_01" gives "01".
     */
    public static class PortDescriptor{
    	String mPath;
    	String mName;
    	String mCom;
    	String mVid=null;
    	String mPid=null;
    	String mMi=null;
    	
    	public PortDescriptor(String path,String name,String com){
    		mPath=path;
    		mName=name;
    		mCom=com;
    		Matcher matcher;
    		matcher = PATTERN_VID.matcher(path);
    		if (matcher.find()) {
    			String s=matcher.group();
				mVid=s.substring(4);
    		}
    		else mVid="";
    		matcher = PATTERN_PID.matcher(path);
    		if (matcher.find()) {
    			String s=matcher.group();
				mPid=s.substring(4);
    		}
    		else mPid="";
    		matcher = PATTERN_MI.matcher(path);
    		if (matcher.find()) {
    			String s=matcher.group();
				mMi=s.substring(3);
    		}
    		else mMi="";
    	}
    	public String getPath(){ return mPath;}
    	public String getName(){ return mName;}
    	public String getCom(){ return mCom;}
    	public String getVid(){ return mVid;}
    	public String getPid(){ return mPid;}
    	public String getMi(){ return mMi;}
    	@Override
    	public String toString(){
    		String str="";
    		str+=mPath;
    		str+=" - ";
    		str+=mName;
    		if(mVid!=null) str+=" - VID="+mVid;
    		if(mPid!=null) str+=" PID="+mPid;
    		if(mMi!=null) str+=" MI="+mMi;
    		return str;
    	}
    }

	public static List<String> listPorts(){
		// A capacity of one is enough because onProcessFinished offers exactly once.
		final BlockingQueue<Boolean> q=new ArrayBlockingQueue<Boolean>(1);
		final List<String> result=new ArrayList<>();
		exe.executeCommand("hwids =ports",new NativeExeLoader.Listener() {
			String mStrResult="";
			public void onStdout(String stdout){
				mStrResult+=stdout+"\r\n";
			}
			public void onStderr(String stderr){}
			public void onProcessStarted(String cmd){}
			public void onProcessFinished(int exitCode){
				if(exitCode!=0){
					q.offer(false);
					return;
				}
				String[] lines=mStrResult.split("\\r?\\n");
				if(lines!=null){
					for(String line:lines){
						// Lines are uppercased before matching, so "Name:" and "NAME:" both count,
						// and every COM token on a name line is added.
						line=line.toUpperCase();
						line=line.trim();
						if(line.startsWith("NAME:")){
							Matcher matcher = PATTERN_COM_PORT.matcher(line);
							while (matcher.find()) {
								String s=matcher.group();
								s=s.substring(1,s.length()-1);
								result.add(s);
							}
						}
					}
				}
				q.offer(true);
			}
		});
		try {
			if(q.take())return result;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Null signals a failed devcon run or an interrupted wait, whereas listPortsDescriptor
		// returns a list in those cases.
		return null;
	}

	public static List<PortDescriptor> listPortsDescriptor(){
		final BlockingQueue<Boolean> q=new ArrayBlockingQueue<Boolean>(1);
		final List<PortDescriptor> result=new ArrayList<>();
		exe.executeCommand("hwids =ports",new NativeExeLoader.Listener() {
			String mStrResult="";
			public void onStdout(String stdout){
				mStrResult+=stdout+"\r\n";
			}
			public void onStderr(String stderr){}
			public void onProcessStarted(String cmd){}
			public void onProcessFinished(int exitCode){
				if(exitCode!=0){
					q.offer(false);
					return;
				}
				String[] lines=mStrResult.split("\\r?\\n");
				String path="";
				if(lines!=null){
					for(String line:lines){
						if(line.length()<=0)continue;
						// devcon prints each hardware path unindented with its properties indented
						// beneath it, so each name line is paired with the last path seen.
						if(!line.startsWith(" ")){
							path=line;
							continue;
						}
						line=line.trim();
						if(line.toUpperCase().startsWith("NAME:")){
							Matcher matcher = PATTERN_COM_PORT.matcher(line);
							while (matcher.find()) {
								String s=matcher.group();
								s=s.substring(1,s.length()-1);
								// substring(6) drops the six-character "Name: " prefix, leaving a
								// label such as "USB Serial Port (COM3)".
								PortDescriptor desc=new PortDescriptor(path, line.substring(6),s);
								result.add(desc);
							}
						}
					}
				}
				q.offer(true);
			}
		});
		try {
			if(q.take())return result;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The list is returned even on failure; it is empty when devcon exited with an error,
		// because parsing never ran.
		return result;
	}

	public static boolean restartPort(final PortDescriptor port){
		final BlockingQueue<Boolean> q=new ArrayBlockingQueue<Boolean>(1);
		String parameters="restart";
		// The path goes in quotes after "@" so the whole path, spaces included, reaches devcon as
		// one argument.
		parameters+=" =ports @\""+port.getPath()+"\"";
		exe.executeCommand(parameters,new NativeExeLoader.Listener() {
			String mStrResult="";
			public void onStdout(String stdout){
				mStrResult+=stdout+"\r\n";
			}
			public void onStderr(String stderr){}
			public void onProcessStarted(String cmd){}
			public void onProcessFinished(int exitCode){
				System.out.println(mStrResult);
				if(exitCode!=0){
					q.offer(false);
					return;
				}
				q.offer(true);
			}
		});
		try {
			// True only when devcon exits with code zero.
			return q.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean restartPort(final String name){
		boolean result=false;
    	// Lists the ports again and restarts only the first one whose display name equals the
    	// argument exactly; returns false when none matches.
    	for(PortDescriptor port:listPortsDescriptor()){
    		if(port.getName().compareTo(name)!=0)continue;
    		result=restartPort(port);
			break;
    	}
		return result;
	}

	/**
	 * These display names, not bare COM tokens, are what SerialPortJssc lists and later passes to
	 * open.
	 */
	public static List<String> getPortNames(){
    	List<PortDescriptor>ports=listPortsDescriptor();
    	List<String>names=new ArrayList<>();
    	for(PortDescriptor port:ports){
    		names.add(port.getName());
    	}
		return names;
	}
	
	/**
	 * Unlike SerialPortJssc's helper, this keeps the first bracketed token and strips its
	 * brackets: "Port (COM4)" gives "COM4", and a string without one is returned unchanged.
	 */
	public static String extractComPortString(String str) {
		if (str == null)
			return str;
		Matcher matcher = PATTERN_COM_PORT.matcher(str);
		if (matcher.find()) {
			str = matcher.group();
			str=str.substring(1,str.length()-1);
		}
		return str;
	}

	/**
	 * Prints every descriptor, one per line, for manual inspection.
	 */
	public static void main(String args[]) {
		Iterator<PortDescriptor>i=listPortsDescriptor().iterator();
		while(i.hasNext()){
			System.out.println(i.next().toString());
		}
	}

	/**
	 * SerialPortJssc checks this before any devcon call and falls back to jssc enumeration when it
	 * is false.
	 */
	public static boolean exists() {
		return exe.exeExists();
	}
}
