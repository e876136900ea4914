/*
 * Runs the client side of an RTAS exchange over a byte transport that subclasses supply through
 * send and receive. receiveFrame reads each incoming frame into a buffer of fixed size and records
 * the receive status as the last error code. interpretFrame then turns the frame into a typed
 * result, chosen by the code in its little-endian header. waitForHello reads the first frame;
 * authenticate makes three request and reply round trips (configuration, then NTLM type 1, then
 * NTLM type 3); decrypt sends an encryption challenge and keeps a successful reply for
 * getChallengeResponse. The public abort flag turns a successful receive into an ABORT result.
 */
package com.alrarix.tools.bbt.qconndoor.internal.rtas;

import static com.alrarix.tools.bbt.qconndoor.internal.HRESULT.BAD_LOGIN;
import static com.alrarix.tools.bbt.qconndoor.internal.HRESULT.INVALID_DATA;
import static com.alrarix.tools.bbt.qconndoor.internal.HRESULT.INVALID_REDIRECT;
import static com.alrarix.tools.bbt.qconndoor.internal.HRESULT.INVALID_RTAS_FRAME_CODE;
import static com.alrarix.tools.bbt.qconndoor.internal.HRESULT.OK;
import static com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil.unsignedIntAsLong;
import static com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil.unsignedShortAsChar;
import static com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel.DEBUG;
import static com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel.INFO;

import com.alrarix.tools.bbt.qconndoor.IRTASConnection;
import com.alrarix.tools.bbt.qconndoor.IRTASCredentials;
import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.ntlm.INTLMConstants;
import com.alrarix.tools.bbt.qconndoor.internal.ntlm.NTLMType1Message;
import com.alrarix.tools.bbt.qconndoor.internal.ntlm.NTLMType2Message;
import com.alrarix.tools.bbt.qconndoor.internal.ntlm.NTLMType3Message;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASAuthorizationResponse;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASFeedbackOK;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASFeedbackRedirect;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASFeedbackRejected;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASIncomingFrame;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASResult;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing.ConfigurationRequestFrame;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing.EncyptionChallengeFrame;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing.NTLMAuthorizationCredentialsFrame;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing.NTLMAuthorizationRequestFrame;
import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An implementation-neutral description of how to perform the actual RTAS
 * communication; subclasses implement the backend specific sending and
 * receiving of bytes.
 * 
 */
public abstract class AbstractRTASConnection implements IRTASConnection {
	protected static final int RTAS_REQUEST = 0x0000;
    /**
     * A response code is the request code with this bit set, so the feedback response code is
     * 0x8000 | 0x0010 = 0x8010.
     */
    protected static final int RTAS_RESPONSE = 0x8000;
    protected static final int RTAS_FEEDBACK_RESPONSE = 0x0010;
    /**
     * These feedback sub-codes are read from the two bytes after the header of a feedback frame;
     * interpretFrame treats any other value as a rejection.
     */
    protected static final int RTAS_FEEDBACK_RESPONSE_OK = 0x0001;
    protected static final int RTAS_FEEDBACK_RESPONSE_REDIRECT = 0x0002;
    
    /**
     * Cast to char and sent as the session timeout field of the configuration request in
     * authenticate.
     */
    protected static final int RTAS_SESSION_TIMEOUT = 60;

	/**
     * The receive timeout, in seconds.
     */
    protected static final int RECEIVE_TIMEOUT_IN_SECONDS = 180;

	/**
	 * Set once in the constructor and returned unchanged by getSettings.
	 */
	protected final IRTASSetting settings;
    
    /**
     * The last {@link RTASDecryptResponse} received in response to a 
     * challenge.
     */
    protected RTASDecryptResponse latestDecryptedResponse = null;
    
    /**
     * A flag that can be used to abort an authentication or receive() call.
     */
    public boolean abort;
	/**
	 * Holds only the status of the most recent receive call and starts as OK. Decoding failures
	 * found by interpretFrame, such as INVALID_DATA, are returned in the result and are never
	 * stored here.
	 */
	private HRESULT lastErrorCode = HRESULT.OK;

    /**
     * Creates a connection that uses the given settings.
     *  
     * @param settings  The settings of the RTAS server.
     */
    public AbstractRTASConnection(IRTASSetting settings) {
        this.settings = settings;
    }
	
    @Override
    public IRTASSetting getSettings() {
        return settings;
    }

    @Override
    public byte[] getPublicEncryptionKey() {
        // No key is provided at this level, so callers get null unless a subclass overrides this
        // method.
        return null;
    }

    /**
     * Waits for the initial hello message from the RTAS server. The RTAS
     * server may send feedback instead of a hello message, indicating a
     * redirect or rejection.
     * 
     * @return  HResult.OK if the initial communication is successful, or an
     *          error code if there is an RTAS error.
     */
    @Override
    public HRESULT waitForHello() {
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Waiting for an initial hello");
        // The hello frame is read into a 255-byte buffer; a frame that does not fit is reported by
        // receive as an error status.
        RTASResult frame = receiveFrame(255);
        // Any status other than OK ends the method here and is returned unchanged, whether it came
        // from receive, from the abort flag or from decoding in interpretFrame.
        if (frame.getStatus() != HRESULT.OK) {
            ILog.INSTANCE.log(DEBUG, "Socket error while waiting for hello: " + getLastErrorCode());
            ILog.INSTANCE.log(INFO, "A network error occurred while communicating with the RTAS server.");
            return frame.getStatus();
        }
        
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Hello received.");
        if (frame instanceof RTASFeedbackRedirect) {
            RTASFeedbackRedirect redirect = (RTASFeedbackRedirect) frame;
            ILog.INSTANCE.log(ILog.LoggingLevel.INFO, "Connection redirected to " + redirect.getHostname() + ":"
                + redirect.getPort());
            // The new host and port are only registered as another RTAS setting; this connection
            // stays as it is, and the method still returns the frame's OK status.
            ISettingsManager.INSTANCE.addRTASSetting(redirect.getHostname(), redirect.getPort());
        } else if (frame instanceof RTASFeedbackRejected) {
            RTASFeedbackRejected rejected = (RTASFeedbackRejected) frame;
            ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Connection refused: " + rejected.getReason());
            ILog.INSTANCE.log(INFO, "The RTAS server actively refused the connection - your account or IP may be locked out due to too many password failures.");
        } else if (frame.getStatus() != HRESULT.OK) {
            if (frame instanceof RTASIncomingFrame) {
                ILog.INSTANCE.log(DEBUG, "Login error: Unexpected response code: "
                    + (int) ((RTASIncomingFrame) frame).getCode());
                ILog.INSTANCE.log(INFO, "The RTAS server returned an improper response.");
            }
        }
        // At this point the status is always OK, because any other status returned earlier. A
        // rejection is only logged, and the caller receives the frame's own status.
        return frame.getStatus();
    }

    /**
     * Sends the bytes of a frame to the RTAS server.
     */
    protected abstract void send(byte[] data);

    /**
     * Receives one whole frame into data.
     *
     * @return  HRESULT.OK, or an error code if no frame of at most maxLen
     *          bytes could be read.
     */
    protected abstract HRESULT receive(byte[] data, int maxLen);

    /**
     * Receives an {@link RTASResult} frame of the specified maximum length. 
     * The {@link #abort} flag can cause this method to terminate early.
     * 
     * @param maxLen    The maximum packet length.
     * @return          An {@link RTASResult} representing the interpreted 
     *                  frame.
     */
    private RTASResult receiveFrame(int maxLen) {
        // A new buffer of exactly maxLen bytes is made for each call, so interpretFrame rejects
        // any header length larger than maxLen.
        byte[] data = new byte[maxLen];
        lastErrorCode = receive(data, maxLen);
        
        //Fail early if possible
        if (lastErrorCode != HRESULT.OK) {
            return new RTASResult(data, lastErrorCode);
        }
        // The abort flag is checked only after receive has returned OK. A frame that arrives while
        // the flag is set is thrown away and ABORT is returned in its place.
        if (abort) {
            return new RTASResult(data, HRESULT.ABORT);
        }
        
        // The undecoded result carries status OK into interpretFrame, which replaces it with a
        // typed frame or an error result.
        return interpretFrame(new RTASResult(data, lastErrorCode));
    }
    
    /**
     * Interprets the response. Returns the implementation-specific class 
     * corresponding to the response received. Does authentication and 
     * decryption responses, depending on what is expected.
     * 
     * @param frameResult   An RTASResult object containing data from which 
     *                      to construct the frame.
     * @return              The implementation specific class corresponding 
     *                      to the response received.
     */
    @Override
    public RTASResult interpretFrame(RTASResult frameResult) {
        // Results that already failed are passed through unchanged, so receiveFrame and outside
        // callers can send any result through this method.
        if (frameResult.getStatus() != HRESULT.OK) {
            return frameResult;
        }
        
        byte[] data = frameResult.getData();
        
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // The header matches the IRTASFrame offsets: a 4-byte length at 0, a 2-byte version at 4
        // and a 2-byte code at 6, all little-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        try {
            // The length is read as unsigned. A value with the top bit set therefore becomes a
            // large positive number instead of a negative one, and the size check below rejects
            // it.
            long packetLength = unsignedIntAsLong(buffer.getInt());
            char version = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
            char code = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
            
            // A length equal to or smaller than the buffer is accepted. For example, a header
            // length of 300 in a 255-byte buffer gives INVALID_DATA.
            if (packetLength > data.length) {
                ILog.INSTANCE.log(DEBUG, "Packet length larger than byte array size: " + (int) code);
                return new RTASResult(data, INVALID_DATA);
            }
            
            switch(code) {
            case RTAS_RESPONSE | EncyptionChallengeFrame.RTAS_DECRYPT_REQUEST: 
                // Two unsigned 16-bit lengths follow the header, then the blob bytes, then the
                // signature bytes. If these run past the end of the buffer, buffer.get throws
                // BufferUnderflowException, which the outer catch turns into INVALID_DATA.
                int blobLength = unsignedShortAsChar(buffer.getShort());
                int signatureLength = unsignedShortAsChar(buffer.getShort());
    
                // Read out the bytes for the blob and signature:
                byte[] decryptedBlob = new byte[blobLength];
                buffer.get(decryptedBlob);
                byte[] signature = new byte[signatureLength];
                buffer.get(signature);
                
                return new RTASDecryptResponse(data, version, code, decryptedBlob, signature);
                
            case RTAS_RESPONSE | RTAS_FEEDBACK_RESPONSE:
                // The feedback code and feedback length sit at offsets 8 and 10, so any feedback
                // text starts at offset 12.
                char feedbackCode = unsignedShortAsChar(buffer.getShort());
                char feedbackLength = unsignedShortAsChar(buffer.getShort());
                
                switch (feedbackCode) {
                case RTAS_FEEDBACK_RESPONSE_OK:
                    return new RTASFeedbackOK(data, version, code, feedbackCode,
                            feedbackLength);
                case RTAS_FEEDBACK_RESPONSE_REDIRECT:
                    // The text is decoded with the platform default charset from offset 12. A
                    // feedbackLength that runs past the buffer throws an index exception, which
                    // the outer catch turns into INVALID_DATA.
                    String response = new String(data, 12, feedbackLength);
                    String[] hostAndPort = response.split(":");
                    // The text must split into exactly two parts. For example, "server:1234" gives
                    // host "server" and port 1234. Text with no colon, with two colons, or ending
                    // in a colon such as "server:" (split drops the trailing empty part) gives
                    // INVALID_REDIRECT.
                    if (hostAndPort.length != 2) {
                        ILog.INSTANCE.log(DEBUG, "Invalid redirect feedback: " + response);
                        return new RTASResult(data, INVALID_REDIRECT);
                    }
                    int port;
                    try {
                        // A port that is not a decimal int is rejected as an invalid redirect
                        // rather than as invalid data.
                        port = Integer.parseInt(hostAndPort[1]);
                    } catch (NumberFormatException nfe) {
                        ILog.INSTANCE.log(DEBUG, "Invalid redirect feedback: " + response);
                        return new RTASResult(data, INVALID_REDIRECT);
                    }
                    return new RTASFeedbackRedirect(data, version, code,
                            feedbackCode, feedbackLength, hostAndPort[0], port);
                // Any feedback code other than OK or REDIRECT becomes a rejection, with the
                // feedback text as its reason.
                default:
                    String responseString = new String(data, 12, feedbackLength);
                    return new RTASFeedbackRejected(data, version, code,
                            feedbackCode, feedbackLength, responseString);
                }
                
            case 0x8004:
                // The NTLM type 2 message is the payload after the 8-byte header. For example, a
                // packet length of 64 gives 64 - 8 = 56 bytes. A length below 8 gives a negative
                // array size, which the outer catch reports as INVALID_DATA.
                byte[] type2message = new byte[(int) (packetLength - IRTASFrame.SIZE)];
                buffer.get(type2message);
                // Any exception thrown while parsing the type 2 message, checked or unchecked,
                // becomes INVALID_DATA.
                try {
                    return new RTASAuthorizationResponse(data, version, code,
                            new NTLMType2Message(type2message));
                } catch (Exception e) {
                    ILog.INSTANCE.log(DEBUG, "Invalid authorization response: " + e.getMessage());
                    return new RTASResult(data, INVALID_DATA);
                               
                }
                
            default:
                ILog.INSTANCE.log(DEBUG, "Invalid code received in RTAS response: " + (int) code);
                return new RTASResult(data, INVALID_RTAS_FRAME_CODE);
            }
        } catch (RuntimeException e) {
            ILog.INSTANCE.log(DEBUG, "Error interpreting frame: " + e.getMessage());
            return new RTASResult(data, INVALID_DATA);
        }
    }

    /**
     * Authenticates with the engine.
     * 
     * @return  HResult.OK if the authentication is successful, else an error
     *          code.
     */
    @Override
    public HRESULT authenticate(IRTASCredentials credentials) {
    	// Makes three round trips in a fixed order: a configuration request answered by feedback
    	// OK, an NTLM type 1 message answered by a type 2 challenge, and a type 3 answer to that
    	// challenge, answered by feedback OK. The first failure at any step ends the method.
    	ILog.INSTANCE.log(INFO, "Logging in as " + credentials.getUsername() + ".");
    	
    	// request authentication
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Sending configuration.");
        // The configuration request carries the auth method from the settings and
        // RTAS_SESSION_TIMEOUT.
        ConfigurationRequestFrame configurationRequest = new ConfigurationRequestFrame(
                settings.getAuthMethod(), (char) RTAS_SESSION_TIMEOUT);
        send(configurationRequest.getData());
        RTASResult result = receiveFrame(255);
        // Only a decoded frame with OK status goes on. Every other result skips to the
        // network-error handling at the end of the method.
        if (result.getStatus() == HRESULT.OK
                && result instanceof RTASIncomingFrame) {
        	ILog.INSTANCE.log(DEBUG, "CRTASConnection: Configuration result received.");
            // Any decoded frame other than feedback OK ends the login with BAD_LOGIN. This
            // includes a redirect or an authorization response.
            if (!(result instanceof RTASFeedbackOK)) {
                StringBuffer buf = new StringBuffer("Authentication denied "
                        + ((RTASIncomingFrame) result).getCode());
                if (result instanceof RTASFeedbackRejected) {
                    buf.append(" "
                            + ((RTASFeedbackRejected) result).getReason());
                }
                ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, buf.toString());
                ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "The username or password provided is invalid");
                return BAD_LOGIN;
            }
          
            // request NTLM authorization
            ILog.INSTANCE.log(DEBUG, "CRTASConnection: Sending credentials.");
            // The type 1 message opens the NTLM handshake, and the server answers with its
            // challenge.
            NTLMAuthorizationRequestFrame ntlmRequest = new NTLMAuthorizationRequestFrame(new NTLMType1Message());
            send(ntlmRequest.getData());
            ILog.INSTANCE.log(DEBUG, "CRTASConnection: Waiting for credentials response.");
            // This reply holds an NTLM type 2 message, so the buffer is sized by
            // INTLMConstants.MAX_LENGTH instead of 255.
            result = receiveFrame(INTLMConstants.MAX_LENGTH);
            if (result.getStatus() != HRESULT.OK) {
                ILog.INSTANCE.log(DEBUG, "Socket error while waiting for authentication response:" + getLastErrorCode());
                ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "A network error occurred while communicating with the RTAS server.");
                // A failed receive is reported as ABORT whenever the flag is set, even when
                // receive itself returned some other error.
                if(abort) {
                	return HRESULT.ABORT;
                }
                return result.getStatus();
            }
            
            // the server answered with an NTLM challenge
            ILog.INSTANCE.log(DEBUG, "CRTASConnection: Credentials response received.");
            // Only an authorization response carries the server challenge. A rejection or any
            // other frame is logged and then returns FAIL below.
            RTASAuthorizationResponse authorizationResponse = null;
            if (result instanceof RTASAuthorizationResponse) {
                authorizationResponse = (RTASAuthorizationResponse) result;
                ILog.INSTANCE.log(DEBUG, "Authorization response received.");
            } else if (result instanceof RTASFeedbackRejected) {
                RTASFeedbackRejected rejected = (RTASFeedbackRejected) result;
                ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Permission denied: " + rejected.getReason());
                ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "You do not have permission to use this tool.  See " + 
                        "http://tool-access.example/.");
            } else  if (result instanceof RTASIncomingFrame) {
                ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Permission denied, unknown result: " + result);
                ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "You do not have permission to use this tool.  See " + 
                        "http://tool-access.example/.");
            }
            
            if (authorizationResponse == null) {
                return HRESULT.FAIL;
            }
            
            NTLMType3Message type3message;
            ILog.INSTANCE.log(DEBUG, "CRTASConnection: Sending credentials.");
            try {
            	// The type 3 message combines the caller's username and password, a fixed
            	// workstation name and the server challenge from the type 2 message. Any exception
            	// while building it returns FAIL.
            	type3message = new NTLMType3Message(credentials.getUsername(), credentials.getPassword(),
                "workstationName", authorizationResponse.getMessage().getServerChallenge());
            }  catch (Exception e) { 
            	ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "RTAS Negotiating failed. Unable to interpret server response");
                ILog.INSTANCE.log(DEBUG, "CRTASConnection: Server returned unrecognized response: " + e.getMessage());
                return HRESULT.FAIL;
            }
            
            NTLMAuthorizationCredentialsFrame credentialsFrame = new NTLMAuthorizationCredentialsFrame(type3message);
            send(credentialsFrame.getData());
            // The final reply is read into a 255-byte buffer and must be feedback OK.
            result = receiveFrame(255);
            if (!(result instanceof RTASFeedbackOK)) {
                StringBuffer buf = new StringBuffer("Authentication denied "
                        + (result instanceof RTASIncomingFrame
                                ? String.valueOf(((RTASIncomingFrame) result).getCode())
                                : String.valueOf(result.getStatus())));
                if (result instanceof RTASFeedbackRejected) {
                    buf.append(" "
                            + ((RTASFeedbackRejected) result).getReason());
                }
                ILog.INSTANCE.log(DEBUG, buf.toString());
                ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "The username or password provided is invalid");
                // A failed status (network, abort or decoding) is returned unchanged; a frame that
                // was decoded but is not feedback OK gives BAD_LOGIN.
                return result.getStatus() != HRESULT.OK ? result.getStatus() : BAD_LOGIN;
            }
            
            // RTASFeedbackOK indicates that authentication was successful.
            return OK;
        }
        // Reached when the configuration reply failed to arrive or did not decode with status OK.
        ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Socket error while waiting for login response: " + getLastErrorCode());
        ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "A network error occurred while communicating with the RTAS server.");
        if(abort) {
        	return HRESULT.ABORT;
        }
        return result.getStatus();
    }

    /**
     * Decrypts a response.
     * 
     * @param request   The challenge to be decrypted by the server.
     * @return          A status code representing the result.
     */
    @Override
    public HRESULT decrypt(EncryptionChallenge request) {
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Sending decrypt request. Requesting permission to run tool.");
       	// The challenge frame is built from the request and sent before the reply is read, so each
       	// call makes one full round trip.
       	EncyptionChallengeFrame challengeFrame = new EncyptionChallengeFrame(request);
        send(challengeFrame.getData());
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Waiting for decrypt response.");
        RTASResult result = receiveFrame(255);
        if (result.getStatus() != HRESULT.OK) {
            ILog.INSTANCE.log(DEBUG, "Socket error while waiting for decrypt response: " + getLastErrorCode());
            ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "A network error occurred while communicating with the RTAS server.");
            // A failed receive is reported as ABORT whenever the flag is set, as in authenticate.
            if(abort) {
            	return HRESULT.ABORT;
            }
            return result.getStatus();
        }
        
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Decrypt response received.");
        // The response is stored only on success. A failed call leaves the earlier response in
        // place.
        if (result instanceof RTASDecryptResponse) {
            latestDecryptedResponse = (RTASDecryptResponse) result;
            ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Permission received.");
        } else if (result instanceof RTASFeedbackRejected) {
            RTASFeedbackRejected rejected = (RTASFeedbackRejected) result;
            ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Permission denied: " + rejected.getReason());
            ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "You do not have permission to use this tool.  See " + 
                    "http://tool-access.example/.");
        } else if (result instanceof RTASIncomingFrame) {
            ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Permission denied, unknown result: " + 
                (int) ((RTASIncomingFrame) result).getCode());
            ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "You do not have permission to use this tool.  See " + 
                    "http://tool-access.example/.");
        }
        // Only a decrypt response counts as success. Rejections, feedback frames and authorization
        // responses all give FAIL.
        return result instanceof RTASDecryptResponse ? OK : HRESULT.FAIL;
    }

	/**
	 * Returns null until the first successful decrypt call, and afterwards the latest stored
	 * response.
	 */
	@Override
	public RTASDecryptResponse getChallengeResponse() {
		return latestDecryptedResponse;
	}

	/**
	 * Reflects only the status of the most recent receive call, not errors found while decoding a
	 * frame.
	 */
	@Override
	public HRESULT getLastErrorCode() {
		return lastErrorCode;
	}
}
