package com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Session request frame as defined in the RTAS specification.
 *
 */
public class ConfigurationRequestFrame extends RTASOutgoingFrame {

    public static final int RTAS_CONFIG_REQUEST		    = 1;
    public static final int RTAS_CONFIG_AUTH_KERBEROS	= 1;
    public static final int RTAS_CONFIG_AUTH_NTLM		= 2;

    public static final int SIZE = 4;

    private final char authenticationMethod;
    private final char sessionTimeout;

    public ConfigurationRequestFrame(IRTASSetting.AuthMethod authenticationMethod, char sessionTimeout) {
        super('\u1000', (char) RTAS_CONFIG_REQUEST);
        this.authenticationMethod = (char) (authenticationMethod == IRTASSetting.AuthMethod.KERBEROS ? RTAS_CONFIG_AUTH_KERBEROS : RTAS_CONFIG_AUTH_NTLM);
        this.sessionTimeout = sessionTimeout;
    }

    @Override
    public byte[] getPayload() {
        ByteBuffer buf = ByteBuffer.allocate(SIZE);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort((short) authenticationMethod);
        buf.putShort((short) sessionTimeout);
        return buf.array();
    }

    public char getSessionTimeout() {
        return sessionTimeout;
    }

    public char getAuthenticationMethod() {
        return authenticationMethod;
    }

}
