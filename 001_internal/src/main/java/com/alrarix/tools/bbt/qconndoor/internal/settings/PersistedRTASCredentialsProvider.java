package com.alrarix.tools.bbt.qconndoor.internal.settings;

import com.alrarix.tools.bbt.qconndoor.IRTASCredentials;
import com.alrarix.tools.bbt.qconndoor.IRTASCredentialsProvider;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

/**
 * RTAS credentials provider that returns the credentials saved with the
 * settings manager.
 *
 */
public class PersistedRTASCredentialsProvider implements IRTASCredentialsProvider {

    @Override
    public IRTASCredentials getCredentials(IRTASSetting setting) {
        return ISettingsManager.INSTANCE.getSavedCredentials(setting);
    }

    /**
     * Offer the persisted credentials first then... ask.
     */
    @Override
    public int getPriority() {
        return 1;
    }

    /**
     * I think we only want to do this once..
     */
    @Override
    public int getMaximumAttempts() {
        return 1;
    }
}
