package com.ixnorel.lib.nat.traversal;

import java.net.Socket;

/**
 * A relay between two agents: their control sockets (master and slave agent sockets) and
 * the two bridge sockets they open for the raw byte stream.
 */
public class TcpBridge {
	private final String mUuid;
	private final Socket mMasterAgentSocket;
	private final Socket mSlaveAgentSocket;
	private Socket mMasterSocket = null;
	private Socket mSlaveSocket = null;

	public TcpBridge(String uuid, Socket masterAgentSocket, Socket slaveAgentSocket) {
		mUuid = uuid;
		mMasterAgentSocket = masterAgentSocket;
		mSlaveAgentSocket = slaveAgentSocket;
	}

	public String getUuid() {
		return mUuid;
	}

	public Socket getMasterAgentSocket() {
		return mMasterAgentSocket;
	}

	public Socket getSlaveAgentSocket() {
		return mSlaveAgentSocket;
	}

	public synchronized void setMasterSocket(Socket socket) {
		mMasterSocket = socket;
		notifyAll();
	}

	public synchronized void setSlaveSocket(Socket socket) {
		mSlaveSocket = socket;
		notifyAll();
	}

	/**
	 * Waits at most ms milliseconds for both bridge sockets; true once both are set.
	 */
	public synchronized boolean waitReady(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		long left = ms;
		while ((mMasterSocket == null || mSlaveSocket == null) && left > 0) {
			wait(left);
			left = end - System.currentTimeMillis();
		}
		return mMasterSocket != null && mSlaveSocket != null;
	}

	/**
	 * The bridge socket at the other end from socket.
	 */
	public synchronized Socket getBridgedSocket(Socket socket) {
		return socket == mMasterSocket ? mSlaveSocket : mMasterSocket;
	}

	/**
	 * Closes both bridge sockets.
	 */
	public synchronized void dispose() {
		for (Socket socket : new Socket[] { mMasterSocket, mSlaveSocket }) {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
