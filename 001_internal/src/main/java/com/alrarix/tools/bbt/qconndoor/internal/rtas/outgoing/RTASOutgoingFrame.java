package com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing;

import com.alrarix.tools.bbt.qconndoor.internal.rtas.IRTASFrame;
import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base class for a frame that will be sent to the RTAS process.
 *
 */
public abstract class RTASOutgoingFrame implements IRTASFrame {

    private final char version;
    private final char code;

    public RTASOutgoingFrame(char version, char code) {
        this.version = version;
        this.code = code;
    }

    @Override
    public char getVersion() {
        return version;
    }

    @Override
    public char getCode() {
        return code;
    }

    public byte[] getFrameHeader() {
        ByteBuffer buf = ByteBuffer.allocate(Integer.SIZE / 8 + 2 * Short.SIZE / 8);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt((int) getPacketLength());
        buf.putShort((short) version);
        buf.putShort((short) code);
        return buf.array();
    }

    @Override
    public long getPacketLength() {
        // 8-byte header followed by the payload
        return SIZE + getPayload().length;
    }

    public abstract byte[] getPayload();

    public byte[] getData() {
        return ByteArrayUtil.combineBytes(getFrameHeader(), getPayload());
    }
}
