package com.ixnorel.lib.nat.traversal;

import com.ixnorel.lib.nat.traversal.model.AgentParameters;
import com.ixnorel.lib.nat.traversal.model.ArgId;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Base of the NAT traversal agents: parameters, logging and the TLS key store.
 */
public class Agent {
	protected static final Logger LOGGER = Logger.getLogger(Agent.class.getName());
	protected Map<AgentParameters, String> mParams = new ConcurrentHashMap<>();

	/**
	 * Reads arguments of the form NAME=value (NAME an AgentParameters name) into mParams,
	 * replacing what is there.
	 */
	protected void parseParamters(List<String> args) {
		for (String arg : args) {
			int pos = arg.indexOf('=');
			AgentParameters param = pos > 0 ? AgentParameters.lookup(arg.substring(0, pos).trim()) : null;
			if (param == null) {
				LOGGER.info("Unknown parameter: " + arg);
				continue;
			}
			mParams.put(param, arg.substring(pos + 1).trim());
		}
	}

	/**
	 * Server socket factory using the JKS key store at KEYSTORE_PATH (on the classpath),
	 * opened with KEYSTORE_PASSWORD (also used as the key password).
	 */
	protected SSLServerSocketFactory getServerSocketFactory() {
		String path = mParams.get(AgentParameters.KEYSTORE_PATH);
		char[] password = mParams.get(AgentParameters.KEYSTORE_PASSWORD).toCharArray();
		try (InputStream is = Agent.class.getClassLoader().getResourceAsStream(path)) {
			if (is == null) {
				throw new IllegalStateException("Key store not found on classpath: " + path);
			}
			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(is, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context.getServerSocketFactory();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Unable to load key store " + path, e);
		}
	}

	/**
	 * True when every named argument is present in args.
	 */
	protected boolean checkArgs(Map<ArgId, String> args, ArgId... ids) {
		for (ArgId id : ids) {
			if (!args.containsKey(id)) {
				LOGGER.info("Missing argument: " + id);
				return false;
			}
		}
		return true;
	}
}
