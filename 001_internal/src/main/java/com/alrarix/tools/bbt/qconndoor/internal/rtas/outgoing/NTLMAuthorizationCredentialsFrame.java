package com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing;

import com.alrarix.tools.bbt.qconndoor.internal.ntlm.NTLMType3Message;

public class NTLMAuthorizationCredentialsFrame extends RTASOutgoingFrame {

    private final NTLMType3Message ntlmMessage;

    public NTLMAuthorizationCredentialsFrame(final NTLMType3Message ntlmMessage) {
        super('\u1000', '\u0004');
        this.ntlmMessage = ntlmMessage;
    }

    public NTLMType3Message getNTLMMessage() {
        return ntlmMessage;
    }

    @Override
    public byte[] getPayload() {
        return ntlmMessage.getPayload();
    }
}
