/*
 * Exception type that maps numeric messaging error codes to fixed English messages. The int
 * constructor looks its text up in errorMessage. The String constructor takes free text and marks
 * the code as -1.
 */
package app.messaging;

/**
 * Error raised by the messaging layer, carrying a numeric error code.
 */
public class MessengerException extends java.lang.Exception {
	/**
	 * Holds -1 when the exception was built from a message string rather than a code.
	 */
	protected int errorCode;

	public MessengerException(int errorCode) {
		super(errorMessage(errorCode));
		this.errorCode = errorCode;
	}

	public MessengerException(java.lang.String message) {
		super(message);
		this.errorCode = -1;
	}

	/**
	 * Codes without an entry fall to the default; for example, 7 gives "Unspecified error - 7".
	 */
	protected static java.lang.String errorMessage(int errorCode) {
	    java.lang.String message;
	    switch (errorCode) {
	        case 1: message = "This method should be called within Messenger creator thread.";
	        	break;
	        case 2: message = "Use destination messenger''s thread context.";
	        	break;
	        case 3: message = "Messenger Queue name must be specified.";
	        	break;
	        case 4: message = "No suitable transport found.";
	        	break;
	        case 5: message = "Bad destination address format";
	        	break;
	        case 6: message = "Security descriptor initialization failed.";
	            break;
	        case 8: message = "Transport failure due to unexpected error";
	        	break;
	        case 9: message = "Decryptor is not found";
	        	break;
	        case 10: message = "Decompressor is not found";
	            break;
	        case 12: message = "Invalid signature in data stream";
	        	break;
	        case 13: message = "Transport timeout.";
	            break;
	        case 14: message = "Invalid key specified for encryption component.";
	            break;
	        case 15: message = "Not enough memory to perform operation.";
	            break;
	        case 16: message = "Sender presented invalid credentials.";
	            break;
	        case 28: message = "Transport is inactive";
	        	break;
	        // Socket errors.
	        case 201: message = "Operation called on invalid socket.";
	            break;
	        case 202: message = "Socket is in state that is not acceptable for current operation.";
	            break;
	        case 203: message = "Failed to initialize socket.";
	            break;
	        case 204: message = "Invalid address specified.";
	            break;
	        case 205: message = "Connection failed.";
	            break;
	        case 206: message = "Connection to remote host was lost.";
	            break;
	        case 208: message = "Wrong socket type.";
	            break;
	        default: message = "Unspecified error - " + errorCode;
	    }
	
	    return message;
	}
}
