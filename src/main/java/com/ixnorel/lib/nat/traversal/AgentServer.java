/*
 * Runs a TLS server that keeps a registry of announced agents, lets them find each other and joins
 * two of them through a byte relay. The accept loop in start hands each connection to its own
 * thread, and wakes every 20 seconds to close clients whose timers have run out. Each thread reads
 * text lines: plain "ID|value" lines collect arguments, and a line starting with '#' runs a
 * command on the arguments gathered so far, then clears them. TCP_BRIDGE pairs two registered
 * agents and sends TCP_BRIDGE_START to both. Each agent then opens a new connection with
 * TCP_BRIDGE_SOCKET, after which that connection's thread just relays raw bytes. The threads share
 * only mClients and mTcpBridges, both concurrent maps.
 */
package com.ixnorel.lib.nat.traversal;

import com.ixnorel.lib.nat.traversal.model.AgentParameters;
import com.ixnorel.lib.nat.traversal.model.ArgId;
import com.ixnorel.lib.nat.traversal.model.ClientModel;
import com.ixnorel.lib.nat.traversal.model.CmdFactory;
import com.ixnorel.lib.nat.traversal.model.CmdId;
import com.ixnorel.lib.nat.traversal.model.Role;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class AgentServer extends Agent{	
	/**
	 * Built once in the constructor from the parameters, then used by start to open the listening
	 * socket.
	 */
	private SSLServerSocketFactory mSsl;		
	/**
	 * The accept loop runs while this is true; stop clears it.
	 */
	AtomicBoolean mContinueTread = new AtomicBoolean(false);
	/**
	 * Announced clients, keyed by their control socket. A client's thread removes its entry when
	 * it ends, and checkClientsTimeout closes the sockets of expired entries.
	 */
	private Map<Socket, ClientModel> mClients = new ConcurrentHashMap<>();
	/**
	 * Bridges keyed by their random UUID. An entry is added on TCP_BRIDGE and removed when pairing
	 * fails or when a relaying thread ends.
	 */
	private Map<String, TcpBridge> mTcpBridges = new ConcurrentHashMap<>();
	/**
	 * Volatile so that stop, called from another thread, sees the socket that start created.
	 */
	private volatile SSLServerSocket mSslSocket = null;		
	
	/**
	 * The defaults are stored before the arguments are parsed, and the socket factory is built
	 * last, once every parameter is in place.
	 */
	public AgentServer(List<String> args) {	
		super();
		mParams.put(AgentParameters.KEYSTORE_PATH,"com/ixnorel/lib/nat/traversal/keystores/server.jks");//Default certificate
		mParams.put(AgentParameters.KEYSTORE_PASSWORD,"KEYSTORE_PASSWORD_PLACEHOLDER");//Default certificate pass
		mParams.put(AgentParameters.LOCAL_PORT,"5789");
		// With "false", LIST and TCP_BRIDGE reveal or reach only clients whose CLIENT_KEY this
		// connection has added as a known key.
		mParams.put(AgentParameters.PUBLIC_LIST_ENABLED, "false");//Allow anyone to get full list
		parseParamters(args);
		mSsl = getServerSocketFactory();		
	}
	
	/**
	 * Failures are logged and reported as false rather than thrown. The text is encoded with the
	 * platform default charset.
	 */
	private boolean writeToSocket(Socket socket, String string) {
		boolean writeOk = true;
		try {
			socket.getOutputStream().write(string.getBytes());
		} catch (Exception e) {
			LOGGER.info("Unable to write to socket: " + string);
			writeOk = false;
		}
		return writeOk;
	}
	
	/**
	 * Reads one line from in a byte at a time, so that the bytes after it stay in the stream for a
	 * TCP bridge to relay; null at end of stream. The line is decoded with the platform default
	 * charset.
	 */
	private String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Stops at '\n' and leaves any '\r' in the line; the caller's trim removes it.
		while ((b = in.read()) >= 0 && b != '\n') {
			line.write(b);
		}
		// For example, "abc" followed by end of stream gives "abc", an empty line gives "", and
		// end of stream with nothing read gives null.
		return b < 0 && line.size() == 0 ? null : line.toString();
	}
	
	/**
	 * Blocks the calling thread until stop closes the socket or another error ends the loop.
	 */
	public synchronized void start() {		
		try {
			LOGGER.info("Starting server");
			mSslSocket =  (SSLServerSocket) mSsl.createServerSocket(Integer.parseInt(mParams.get(AgentParameters.LOCAL_PORT)));
			// With a 20000 ms accept timeout, the client timeout check still runs when no
			// connection arrives.
			mSslSocket.setSoTimeout(20000);
			mContinueTread.set(true);
			while (mContinueTread.get() ) {
				try {
					Socket socket = mSslSocket.accept();
					// clientThread returns as soon as its thread starts, so the loop goes straight
					// back to accept.
					clientThread(socket);
					checkClientsTimeout();
				} catch (SocketTimeoutException e) {//Nothing came in, look for timeout on clients
					checkClientsTimeout();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Closing the socket makes a pending accept throw, which ends start's loop through its outer
	 * catch.
	 */
	public void stop() {
		mContinueTread.set(false);
		try {
			mSslSocket.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
			
	private void clientThread(Socket socket) { // On client connection
		new Thread(() -> {			
			InputStream reader;
			// While this is null the thread parses commands; once it is set, the loop switches to
			// relaying bytes.
			TcpBridge activeTcpBridge = null;
			try {
				socket.setKeepAlive(true);
				LOGGER.info("New connection from " + socket.getRemoteSocketAddress());
				reader   = socket.getInputStream();			

				String line = null;
				Map<ArgId, String> argsMap = new ConcurrentHashMap<>();
				// Known keys belong to this connection alone and are lost when it closes.
				List<String> knownKeys = new ArrayList<String>();
				boolean continueLoop = true;
				ClientModel clientModel = null;
				while (continueLoop) { 
					if (activeTcpBridge == null) {
						line = readLine(reader);
						if (line == null) {
							break;
						}
						// Any received line refreshes the announced client's timer.
						if (clientModel !=null){clientModel.getTimer().setMin(5);} // Reset timer
						line = line.trim();
						
						// Lines containing "secret" in any letter case are kept out of the log.
						if (line.toLowerCase().contains("secret") == false) {
							LOGGER.info(line);
						}					
						if (line.startsWith("#")) { //method
							CmdId cmdId = CmdId.lookup(line);							
							switch (cmdId) {		
							case KEEP_ALIVE:
								LOGGER.info("KEEP_ALIVE from " + socket.getRemoteSocketAddress());
								writeToSocket(socket, CmdFactory.build(CmdId.KEEP_ALIVE));
								break;
							case ANNOUNCE:
								// The client's properties come from the arguments sent before
								// #ANNOUNCE. Announcing again replaces this socket's entry.
								clientModel = new ClientModel(argsMap);
								mClients.put(socket, clientModel);									
								break;
							case LIST:	
								// Public mode lists every registered client except the sender.
								if (mParams.get(AgentParameters.PUBLIC_LIST_ENABLED).compareToIgnoreCase("true") == 0) {
									writeToSocket(socket, CmdFactory.build(CmdId.LIST_START));
									for (Map.Entry<Socket, ClientModel> entryClients : mClients.entrySet()) {
										if (entryClients.getKey() == socket) {
											continue; //don't send sender info
										}										
										writeToSocket(socket, CmdFactory.build(CmdId.LIST_ITEM, entryClients.getValue().getProperties()));									
									}
									writeToSocket(socket, CmdFactory.build(CmdId.LIST_FINISHED));
								}else {
									LOGGER.info("Looking for client with key");
									// Keyed mode lists only clients whose CLIENT_KEY is among this
									// connection's known keys. With no known keys it sends nothing
									// at all, not even LIST_START.
									if (knownKeys.size()>0) {										
										writeToSocket(socket, CmdFactory.build(CmdId.LIST_START));
										for (Map.Entry<Socket, ClientModel> entry : mClients.entrySet()) {												
											String entryKey = entry.getValue().getProperties().get(ArgId.CLIENT_KEY);
											if (entryKey == null) {
												continue; //don't send keyless client info
											}	
											for (String key:knownKeys) {												
												if (key.compareTo(entryKey)==0) {
													LOGGER.info("Found matching client: " + entry.getValue().getProperties().get(ArgId.NAME));
													writeToSocket(socket, CmdFactory.build(CmdId.LIST_ITEM, entry.getValue().getProperties()));
													continue;
												}										
											}	
										}
										writeToSocket(socket, CmdFactory.build(CmdId.LIST_FINISHED));
									}else {
										LOGGER.info("No know keys");
									}
								}
								break;
							case LIST_ADD_KNOWN_KEY:			
								if (!checkArgs(argsMap, ArgId.CLIENT_KEY)) {
									LOGGER.info("List add know key must include client keys");
									break;
								}									
								String key = argsMap.get(ArgId.CLIENT_KEY);
								// Keys shorter than 32 characters are rejected, and a key that is
								// already known is not added twice.
								if (key.length()<32) {
									LOGGER.info("Key must be > 32 char long" + line);								
								} else {										
									if (knownKeys.contains(key)==false) {
										knownKeys.add(key);
									}
								}
								break;																							
							case LIST_CLEAR_KNOWN_KEY:			
								knownKeys.clear();
								break;					
							case LIST_START:
								LOGGER.info("Not implementes on server" + line);
								break;
							case LIST_ITEM:		
								LOGGER.info("Not implementes on server" + line);
								break;
							case LIST_FINISHED:
								LOGGER.info("Not implementes on server" + line);
								break;
							case TCP_BRIDGE:
								TcpBridge tcpBridge = null;
								if (!checkArgs(argsMap, ArgId.UUID)) {
									break;
								}		
								String uuid = argsMap.get(ArgId.UUID);									
								// Only the first client matching the UUID is considered; the loop
								// breaks there whether or not access is allowed.
								for (Map.Entry<Socket, ClientModel> entry : mClients.entrySet()) {										
									boolean isAllowed = true;
									if (entry.getValue().isUuidMatch(uuid)) {
										if (this.mParams.get(AgentParameters.PUBLIC_LIST_ENABLED).compareToIgnoreCase("true") != 0) {  // If public list is not enabled then client key must be present and in known key list
											String clientKey = entry.getValue().getProperties().get(ArgId.CLIENT_KEY);
											if (clientKey == null) {
												isAllowed = false;
												LOGGER.info("Missing client key");
											}else if (knownKeys.contains(clientKey)==false) {
												isAllowed = false;
												LOGGER.info("Unknown client key");
											}											
										}
										if (isAllowed) {
											LOGGER.info("Found matching client: " + entry.getValue().getProperties().get(ArgId.NAME));
											// Each bridge gets a new random id and holds this
											// connection's socket together with the matched
											// client's socket.
											tcpBridge = new TcpBridge(UUID.randomUUID().toString(), socket, entry.getKey());
										}
										break;
									}
								}
								if (tcpBridge != null) {
									mTcpBridges.put(tcpBridge.getUuid(), tcpBridge);	
									// One map serves both messages: both agents get the same
									// bridge UUID, and the ROLE entry is overwritten between sends
									// so each side learns its role.
									Map<ArgId, String> args = new ConcurrentHashMap<>();
									args.put(ArgId.UUID, tcpBridge.getUuid());
									args.put(ArgId.ROLE, Role.MASTER.getName());
									writeToSocket(tcpBridge.getMasterAgentSocket(), CmdFactory.build(CmdId.TCP_BRIDGE_START, args));
									args.put(ArgId.ROLE, Role.SLAVE.getName());
									writeToSocket(tcpBridge.getSlaveAgentSocket(), CmdFactory.build(CmdId.TCP_BRIDGE_START, args));	
								}
							break;
							case TCP_BRIDGE_START:							
								LOGGER.info("Not implementes on server" + line);							
							break;
							// Arrives on a fresh connection an agent opens after TCP_BRIDGE_START,
							// and attaches that connection as the master or slave side of the
							// bridge.
							case TCP_BRIDGE_SOCKET:				 
								 if (!checkArgs(argsMap, ArgId.UUID,ArgId.ROLE)) {
									 break;
								 }
								 uuid = argsMap.get(ArgId.UUID);
								 Role role = Role.lookup(argsMap.get(ArgId.ROLE));
								 tcpBridge = mTcpBridges.get(uuid);
								 if (tcpBridge == null) {
									 LOGGER.info("TCP bridge not found: " + line);
									 // After the socket is closed, the next read fails and the
									 // thread's cleanup runs.
									 socket.close();
									 break;
								 }								
								 switch(role) {
								 case MASTER:
								 case SLAVE:
									 Map<ArgId, String> args = new ConcurrentHashMap<>();
									 args.put(ArgId.UUID, tcpBridge.getUuid());	
									 Socket agentSocket = null;
									 if (role==Role.MASTER) {
										 args.put(ArgId.ROLE, Role.MASTER.getName());
										 tcpBridge.setMasterSocket(socket);
										 agentSocket = tcpBridge.getMasterAgentSocket();
									 }else {
										 args.put(ArgId.ROLE, Role.SLAVE.getName());
										 tcpBridge.setSlaveSocket(socket);
										 agentSocket = tcpBridge.getSlaveAgentSocket();
									 }										
									 // Gives the other side 3000 ms to attach its own socket; if
									 // it does not, the bridge is dropped and this connection
									 // closed.
									 if (agentSocket == null || tcpBridge.waitReady(3000) == false)  { // Wait max 3sec to connect both side 
										 LOGGER.info("TCP bridge not ready on time: " + line);
										 mTcpBridges.remove(tcpBridge.getUuid());
										 socket.close();
										 break;
									 }
									 activeTcpBridge = tcpBridge;									 
									 // The confirmation goes over the agent's control socket, not
									 // over the data connection.
									 writeToSocket(agentSocket, CmdFactory.build(CmdId.TCP_BRIDGE_ESTABLISHED, args));	
									 LOGGER.info("Active established on " + socket.getRemoteSocketAddress());
									 break;
								 default:								 
									 LOGGER.info("Invalid role" + line);
									 mTcpBridges.remove(tcpBridge.getUuid());
									 socket.close();
								 }							
							break;
							case TCP_BRIDGE_ESTABLISHED:
								LOGGER.info("Not implementes on server" + line);
							break;
							case CLOSE:
								continueLoop = false;
								break;
							case UNDEFINED:		
								LOGGER.info("Unknown method found on server: " + line);
								break;									
							}
							// Arguments apply only to the next command; a fresh map is started
							// after every command, including unknown ones.
							argsMap = new ConcurrentHashMap<>();
							LOGGER.info("");
						} else { //arg
							// Splits on '|' and uses only the first two parts. For example,
							// "NAME|bob" stores NAME=bob, and a bare "NAME" stores an empty value.
							String[] splits = line.split("[|]");
							if (splits.length > 0) {
								ArgId argId = ArgId.lookup(splits[0]);
								if (argId != ArgId.UNDEFINED) {
									argsMap.put(argId, splits.length > 1 ? splits[1] : "");
								} else {
									LOGGER.info("Unknown argument found on server: " + line);
								}
							}
						}						
					}else { //TCP Bridge is active
						// Reads up to 1024 bytes at a time and writes them to the other side of
						// the bridge. A read of -1 ends the thread.
						byte[] buffer = new byte[1024];
						int readCount = socket.getInputStream().read(buffer);
						if (readCount > 0) {
							if (clientModel !=null){clientModel.getTimer().setMin(5);} // Reset timer
							activeTcpBridge.getBridgedSocket(socket).getOutputStream().write(buffer,0,readCount);
						} else if (readCount < 0) { // End of stream, peer closed the connection
							break;
						}
					}		
				}
				reader.close();
			} catch (Exception e) { // client thread exception
				LOGGER.info("Exception on server thread (" + socket.getRemoteSocketAddress() + "): " + e.getMessage());				
			}			
			// Runs on every way out of the loop: drops and disposes any active bridge, closes the
			// socket and unregisters the client.
			if (activeTcpBridge != null) {
				mTcpBridges.remove(activeTcpBridge.getUuid());				
				activeTcpBridge.dispose();	
				activeTcpBridge = null;
			}
			try {
				socket.close();
			}catch(Exception e) {				
			}
			mClients.remove(socket);
		}, "Client " + socket.getRemoteSocketAddress()).start();
	}
	
	/**
	 * Expired clients are only closed here. Their own threads then fail on the next read and
	 * remove them from mClients in their cleanup.
	 */
	private void checkClientsTimeout() {
		for (Map.Entry<Socket, ClientModel> client : mClients.entrySet()) {			
			if (client.getValue().getTimer().isElapsed()) {
				String name = client.getValue().getProperties().get(ArgId.NAME);
				String remote = client.getKey().getRemoteSocketAddress().toString();
				if (name == null) {
					name = remote;
				} else {
					name += " [" + remote + " ]";
				}
				LOGGER.info("Timeout on client "+ name +", closing connection");
				try {
					client.getKey().close();
				}catch (Exception e) {
				   e.printStackTrace();	
				}
			}
		}
	}	
	
	public static void main(String[] args) {
		// Puts each log record on one line as date, time, level, source and message.
		java.lang.System.setProperty(   "java.util.logging.SimpleFormatter.format","[%1$tF %1$tT][%2$-7s][%4$-7s] %5$s %n");

        List<String> listArgs = new ArrayList<>();
        for (String arg : args) {
        	listArgs.add(arg);        	
        }        
        AgentServer agent = new AgentServer(listArgs);
        agent.start();
	}	
}
