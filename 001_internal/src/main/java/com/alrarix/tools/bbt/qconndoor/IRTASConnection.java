package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASResult;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;

public interface IRTASConnection {

	HRESULT connect();

	void close();

	IRTASSetting getSettings();

	byte[] getPublicEncryptionKey();

	HRESULT waitForHello();

	RTASResult interpretFrame(RTASResult frameResult);

	HRESULT authenticate(IRTASCredentials credentials);

	HRESULT decrypt(EncryptionChallenge request);

	RTASDecryptResponse getChallengeResponse();

	HRESULT getLastErrorCode();
}
