package com.alrarix.tools.bbt.qconndoor.internal.rtas;

import com.alrarix.tools.bbt.qconndoor.IRTASCredentials;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;

import java.util.HashMap;
import java.util.Map;

/**
 * A process-wide store of credentials per RTAS setting, shared through INSTANCE.
 */
public interface IRTASCredentialsProviderRegistry {
	
	IRTASCredentialsProviderRegistry INSTANCE =  new Impl();
	
	
	/**
	 * Use this method to get credentials if the settings of the remote device
	 * specify RTAS security 
	 * 
	 * @param attempt 0 is the first attempt then an increasing sequence number
	 * @param settings the RTAS settings
	 * @return the credentials stored for the settings, or null if none are set
	 *         or they were already offered in an earlier attempt.
	 */
	IRTASCredentials getCredentials(IRTASSetting settings, int attempt);

	
	/**
	 * Stores newCredentials for settings.
	 *   
	 * @param settings the RTAS settings
	 * @param newCredentials the credentials to store
	 */
	void setCredentials(IRTASSetting settings,
			IRTASCredentials newCredentials);
	
	class Impl implements IRTASCredentialsProviderRegistry {

		/**
		 * Keyed by IRTASSetting, so lookups depend on its equals and hashCode.
		 */
		private Map<IRTASSetting, IRTASCredentials> settingsToCredentials=new HashMap<IRTASSetting, IRTASCredentials>();
		
	
		@Override
		public IRTASCredentials getCredentials(IRTASSetting settings, int attempt) { 
			// Credentials are offered only on attempt 0 and every later attempt gets null, so a
			// retry after a failed login does not reuse the stored credentials.
			return attempt == 0 ? settingsToCredentials.get(settings) : null;
		}

		@Override
		public void setCredentials(IRTASSetting settings,
				IRTASCredentials newCredentials) {
			 // This replaces any earlier credentials for the same setting; storing null makes
			 // attempt 0 return null too.
			 settingsToCredentials.put(settings, newCredentials);
		}
	}
}
