/*
 * Checked exception used by the batch signer for signing failures, carrying a message, a root
 * cause, or both, through the three constructors.
 */
package net.rim.tools.batchsigner;

/**
 * Represents an exception in the signing process.
 */
public class BarSignerException extends Exception
{
    private static final long serialVersionUID = -8327265077598768325L;

    public BarSignerException( String message, Throwable rootCause )
    {
        super( message, rootCause );
    }

    public BarSignerException( Throwable rootCause )
    {
        super( rootCause );
    }

    public BarSignerException( String err )
    {
        super( err );
    }

}
