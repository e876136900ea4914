package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;

public interface IRTASCredentialsProvider {

	IRTASCredentials getCredentials(IRTASSetting setting);

	int getPriority();

	int getMaximumAttempts();
}
