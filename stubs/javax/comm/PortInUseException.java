/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves:
 * only what jk.sp.CommPortUtil and jk.slave.Rs485Server call.
 */
package javax.comm;

public class PortInUseException extends Exception {
	private static final long serialVersionUID = 1L;

	public PortInUseException(String message) {
		super(message);
	}
}
