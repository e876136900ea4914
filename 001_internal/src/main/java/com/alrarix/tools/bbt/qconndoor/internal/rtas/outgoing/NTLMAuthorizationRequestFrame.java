package com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing;

import com.alrarix.tools.bbt.qconndoor.internal.ntlm.NTLMType1Message;

public class NTLMAuthorizationRequestFrame extends RTASOutgoingFrame {

    private final NTLMType1Message ntlmMessage;

    public NTLMAuthorizationRequestFrame(final NTLMType1Message ntlmMessage) {
        super('\u1000', '\u0004');
        this.ntlmMessage = ntlmMessage;
    }

    public NTLMType1Message getNTLMMessage() {
        return ntlmMessage;
    }

    @Override
    public byte[] getPayload() {
        return ntlmMessage.getPayload();
    }
}
