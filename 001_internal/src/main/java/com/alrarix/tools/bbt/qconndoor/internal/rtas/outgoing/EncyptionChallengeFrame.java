package com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing;

import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;

/**
 * Data frame as defined in the RTAS specification.
 *
 */
public class EncyptionChallengeFrame extends RTASOutgoingFrame {

    public static final int RTAS_DECRYPT_REQUEST = 0x0008;

    private final EncryptionChallenge challenge;

    public EncyptionChallengeFrame(EncryptionChallenge challenge) {
        super('\u1000', (char) RTAS_DECRYPT_REQUEST);
        this.challenge = challenge;
    }

    public EncryptionChallenge getChallenge() {
        return challenge;
    }

    @Override
    public byte[] getPayload() {
        return challenge.getData();
    }
}
