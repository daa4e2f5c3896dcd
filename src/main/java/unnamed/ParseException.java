/*
 * Checked parse error that puts " @line:column" after its message and prints the wrapped cause's
 * stack trace after its own.
 */
package unnamed;

import java.io.IOException;

public class ParseException extends IOException {
	public Exception cause;

	public ParseException( String message, Exception cause, int line, int column ) {
		super( ( message == null ? "ParseException" : message ) + " @" + line + ":" + column );
		this.cause = cause;
	}

	public void printStackTrace() {
		super.printStackTrace();
		if ( cause != null ) {
			cause.printStackTrace();
		}
	}
}
