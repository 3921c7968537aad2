/*
 * Unchecked exception with a fixed message; dispatchMessages catches and ignores it.
 */
package app.messaging;

public class UnknownDataTypeException extends RuntimeException
{
	public UnknownDataTypeException()
	{
		super("Unknown DataType Exception");
	}
}
