/*
 * Catalogue of known devices. Each constant holds display names, vid/pid/mi identifier strings,
 * numeric product and bootloader codes, a Modbus table parsed from a classpath CSV, optional boot
 * and main firmware images, and a manual file name. Lookups by identifier, bootloader id or name
 * use maps built once during enum initialisation and fall back to UNDEFINED. Building the
 * constants does I/O: tables are parsed and every FwInfo reads its hex image and copies it into
 * the temp directory, so the first use of Device pays that cost.
 */
package com.ixnorel.lib.common;

import com.pelderen.lib.Converter;
import com.pelderen.lib.FileExtractor;
import com.ixnorel.lib.modbus.model.Firmware;
import com.ixnorel.lib.modbus.model.ModbusIdentification;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.TreeMap;

public class IxnorelTypes {

	// Internal list of Devices
	// Description: (names, vid, pid, mi, productCode, bootloaderId, table name, bootFw, mainFw, and documentation file name) 
	public enum Device {
			PS50 		(new String[]{"PS50-24", "PS50-48"}, "", "", "", 0, 0x0000, "Ps50ModbusTable.csv",null,null,""),
			SBP200L 	(new String[]{"SBP200L"}, "", "", "", 0, 0x0100, "Sbp200lModbusTable.csv",
					new FwInfo("sbp200l-bootloader-rel.hex", 	0x08000000, 0x120,   0x1800),
					new FwInfo("sbp200l-bl-rel.hex", 			0x08001800, 0x120,   0xD400),
					"sbp200l_user_manual.pdf"),
			DCW20		(new String[]{"DCW20"}, "A123", "1977", "00", 0x038C, 0x0110, "Dcw20ModbusTable.csv",
					new FwInfo("dcw20-bootloader-rel.hex", 		0x08000000, 0x188,   0x8000),
					new FwInfo("dcw20-bl-rel.hex", 				0x08008000, 0x188,  0x30000),
					"dcw20_user_manual.pdf"),
			MODUS 		(new String[]{"MODUS"}, "A123", "1978", "00",0,0, null,null,null,""),
			NEF210 		(new String[]{"NEF210"}, "A123", "1979", "00", 0x038D, 0x0120, "Nef210ModbusTable.csv",
					new FwInfo("nef210-bootloader-rel.hex", 	0x08000000, 0x188,   0x5000),
					new FwInfo("nef210-bl-rel.hex", 			0x08005000, 0x188,   0x8000),
					"nef210_user_manual.pdf"),
			PSH150 		(new String[]{"PSH150"}, "A123", "197A", "00", 0x00A9, 0x0130, "Psh150ModbusTable.csv",
					new FwInfo("psh150-bootloader-rel.hex", 	0x08000000, 0x188,   0x8000),
					new FwInfo("psh150-bl-rel.hex", 			0x08008000, 0x188,  0x30000),
					"psh150_user_manual.pdf"),
			DCW20_TB 	(new String[]{"DCW20-TB"}, "A123", "197B", "00", 0, 0x0118, "Dcw20TbModbusTable.csv",
					new FwInfo("dcw20-tb-bootloader-rel.hex", 	0x08000000, 0x188,   0x8000),
					new FwInfo("dcw20-tb-bl-rel.hex", 			0x08008000, 0x188,  0x30000),
					""),
			DCW20_TB_MODUS(new String[]{"DCW20-TB-MODUS"}, "A123", "197C", "00",0,0, null,null,null,""),
			NDW240 		(new String[]{"NDW240"}, "A123", "197D", "00", 0x01FE, 0x0140, "Ndw240ModbusTable.csv",
					new FwInfo("ndw240-bootloader-rel.hex", 	0x08000000, 0x188,   0x4800),
					new FwInfo("ndw240-bl-rel.hex", 			0x08004800, 0x188,   0x8800),
					"ndw240_user_manual.pdf"),
			AC_SWITCH	(new String[]{"AC-SWITCH"}, "A123", "197E", "00",0, 0,"AcSwitchModbusTable.csv", null,null,""),
			UNDEFINED	(new String[]{}, "","","", 0, 0,null,null,null,"");
		
		private final String[] mNames;
		private final String mVid;
		private final String mPid;
		private final String mMi;
		private final int mProductCode;
		private final int mBootloaderId;
		private ModbusTableLoader mTableLoader;
		private final FwInfo mBootFw;
		private final FwInfo mMainFw;
		private final String mManual;
		private File mFileManual = null;
		private boolean mIsFileExtracted = false;
		
	    private final static TreeMap<String, Device> mMapVidPid;
	    private final static TreeMap<Integer, Device> mMapBootloaderId;
	    
	    static {
	    	// Initialise VID + PID mapping
	    	mMapVidPid = new TreeMap<String, Device>();
	        // Enum constants are created before this block runs, so values() is complete here and
	        // constructors cannot use these maps.
	        for( Device device : Device.values() ){
	        	// Keys are vid+pid+mi upper-cased, so DCW20 gives A123197700. When keys collide,
	        	// the constant declared later wins: PS50, SBP200L and UNDEFINED all produce the
	        	// empty key, which ends up mapped to UNDEFINED.
	        	String key = device.mVid + device.mPid + device.mMi;
	        	mMapVidPid.put(key.toUpperCase(), device);
	        }
	        
	        // Initialise Bootlader mapping
	        mMapBootloaderId = new TreeMap<Integer, IxnorelTypes.Device>();
	        for( Device device : Device.values() ){
	        	// PS50, MODUS, DCW20_TB_MODUS, AC_SWITCH and UNDEFINED all use bootloader id 0, so
	        	// id 0 resolves to UNDEFINED. The non-zero ids are all distinct.
	        	mMapBootloaderId.put(device.getBootloaderId(), device);
	        }
	    }
	    
	    Device(String[] names, String vid, String pid, String mi, int productCode, int bootloaderId, String tableName,
	    		FwInfo bootFw, FwInfo mainFw, String manual){
	    	mNames = names;
	        mVid = vid;
	        mPid = pid;
	        mMi = mi;
	        mProductCode = productCode;
	        mBootloaderId = bootloaderId;
	        // A null table name or a missing resource leaves the loader null, so callers of
	        // getTableLoader must handle null. MODUS, DCW20_TB_MODUS and UNDEFINED have no table
	        // name.
	        if (tableName != null) {
	        	InputStream is = this.getClass().getClassLoader().getResourceAsStream("com/ixnorel/lib/resources/tables/" + tableName);
	        	if (is != null) {
	        		try {
						mTableLoader = new ModbusTableLoader(new InputStreamReader(is, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						mTableLoader = null;
						e.printStackTrace();
					}
	        	} else {
	        		mTableLoader = null;
	        	}
	        } else {
        		mTableLoader = null;
	        }
	        
	        mBootFw = bootFw;
	        mMainFw = mainFw;
	        mManual = manual;
	    }	    
	    
	    public String getVid() {
	    	return mVid;
	    }
	    
	    public String getPid() {
	    	return mPid;
	    }

	    public String getMi() {
	    	return mMi;
	    }
	    
	    public int getProductCode() {
	    	return mProductCode;
	    }
	    
	    /**
	     * Extracts the manual under the temp directory at most once per constant. A failure clears
	     * the file and leaves the flag false, so the next getFileManual call tries again.
	     */
	    private void extractManual() {
	    	if (mIsFileExtracted == true)
	    		return; // File already extracted
	    	
	    	if (mManual == null)
	    		return;
	    	
	    	if (mManual.length() <= 0)
	    		return;
	    	
	    	try {
	    		// Extract PDF file
	    		mFileManual = new File(	System.getProperty("java.io.tmpdir") + "/ixnorel/doc/" + mManual );
				FileExtractor.extractFile(	this.getClass().getClassLoader().getResourceAsStream("com/ixnorel/lib/resources/doc/" + mManual),mFileManual);
				mIsFileExtracted = true;
			} catch (Exception e) {
				mFileManual =  null;
				e.printStackTrace();
			}
	    }
	    
	    public static Device lookupVidPid(int vid, int pid){
	    	// Ids are formatted as four upper-case hex digits and interface 00 is assumed: vid
	    	// 0xA123 and pid 0x1977 give key A123197700, which is DCW20.
	    	return lookupVidPidMi(String.format("%04X",vid), String.format("%04X",pid), "00");
	    }
	    
	    public static Device lookupVidPid(String vid, String pid){
	    	return lookupVidPidMi(vid, pid, "00");
	    }
	    
	    public static Device lookupVidPidMi(String vid, String pid, String mi){
	    	// Upper-casing the joined key makes hex case irrelevant, so a123 matches A123.
	    	Device returned = mMapVidPid.get((vid + pid + mi).toUpperCase());
	        if (returned == null)
	        	returned = Device.UNDEFINED;
	        return returned;
	    }

	    public static Device lookupBootloaderId(int bootloaderId){
	        Device returned = mMapBootloaderId.get(bootloaderId);
	        if (returned == null)
	        	returned = Device.UNDEFINED;
	        return returned;
	    }
	    
	    public static Device lookupName(String name){
	        Device returned = Device.UNDEFINED;
	        for( Device device : Device.values() ){
	        	for(String aName:device.mNames) {
	        		// Names match exactly and case-sensitively, scanned in declaration order, so
	        		// the first constant that lists the name wins.
	        		if (aName.compareTo(name)==0) {
	        			return device;
	        		}
	        	}
	        }
	        return returned;
	    }
	    
	    public String[] getNames() {
	    	return mNames;
	    }

	    public int getBootloaderId() {
	    	return mBootloaderId;
	    }
	    
	    public ModbusTableLoader getTableLoader() {
	    	return mTableLoader;
	    }

	    public FwInfo getBootFw() {
	    	return mBootFw;
	    }

	    public FwInfo getMainFw() {
	    	return mMainFw;
	    }

	    /**
	     * Returns true only for a non-empty manual name; it does not check that the resource
	     * exists or can be extracted.
	     */
	    public boolean hasFileManual() {
	    	if (mManual == null)
	    		return false;
	    	if (mManual.length() <=0)
	    		return false;
	    	return true;
	    }
	    
	    public File getFileManual() {
	    	// Can return null when the device has no manual or extraction failed.
	    	extractManual(); 
	    	return mFileManual;
	    }
	}
	
	
	/**
	 * Loads one firmware image from the classpath firmwares folder. The image is parsed from Intel
	 * hex into bytes starting at startAddr, wrapped in a Firmware together with the info offset
	 * and maximum length, and also copied unchanged to a temp file. These objects are built while
	 * the Device constants are constructed, so any exception thrown here makes Device fail to
	 * initialise.
	 */
	public static class FwInfo {

		private byte[] mBufferFw;
		private Firmware mFirmware;
		private File mFileFw;
		
	    private FwInfo(String name, long startAddr, long infoOffset, long maxLen){
	    	// The resource is opened separately for parsing here and for copying below, so each
	    	// consumer gets its own stream.
	    	mBufferFw =Converter.intelHexToByteArray(this.getClass().getClassLoader().getResourceAsStream("com/ixnorel/lib/resources/firmwares/" + name), startAddr, -1L);
	    	mFirmware = new Firmware(mBufferFw, startAddr, infoOffset, maxLen);
	    	mFileFw = new File(System.getProperty("java.io.tmpdir") + "/Ixnorel/firmwares/" + name);
			// Parent folders are created first so the copy below has a directory to write into.
			mFileFw.getParentFile().mkdirs();
			FileExtractor.extractFile(	this.getClass().getClassLoader().getResourceAsStream("com/ixnorel/lib/resources/firmwares/" + name), mFileFw);
	    }
	    
	    public byte[] getBufferFw() {
	    	return mBufferFw;
	    }
	    
	    public File getFileFw() {
	    	return mFileFw;
	    }
	    
	    public Firmware getFw() {
	    	return mFirmware;
	    }
	    
	    public ModbusIdentification getIdentification() {
	    	return mFirmware.getFwIdentification();
	    }
	}
}
