/*
 * Checked exception type for bar signing errors; its three constructors pass a message, a cause or
 * both straight to Exception.
 */
package net.rim.tools.apk2bar.signer.core;

public class BarSignerException extends Exception {

  private static final long serialVersionUID = -8327265077598768325L;

  public BarSignerException( String msg, Throwable e ) {
    super( msg, e );
  }
  
  public BarSignerException( Throwable e ) {
      super( e );
    }
  
  public BarSignerException( String err ) {
      super( err);
    }
  
}
