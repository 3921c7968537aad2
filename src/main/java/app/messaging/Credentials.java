/*
 * Holds a user name and a password of at most 15 characters each. They are moved to and from a
 * stream as two fixed 16-byte, zero-padded fields, 32 bytes in all. writePadding writes the same
 * 32 bytes as zeros, so a record without credentials keeps the same layout.
 */
package app.messaging;

import app.pool.ByteStream;

public class Credentials implements java.io.Serializable, java.lang.Cloneable {
	private String password;
	private String userName;

	public static void writePadding(ByteStream stream) throws java.io.IOException {
		stream.write(new byte[32], 0, 32);
	}

	/**
	 * Null arguments become empty strings, and either value over 15 characters makes construction
	 * throw.
	 */
	public Credentials(String userName, String password) {
		super();
		setUserName(userName);
		setPassword(password);
	}

	/**
	 * Each 16-byte field ends at its first zero byte, or after 16 bytes if it has none. The fields
	 * are assigned directly, bypassing the setters' length check.
	 */
	public void readFrom(ByteStream stream) throws java.io.IOException {
	    int i;
	    byte[] buf;
		buf = new byte[16];
		stream.read(buf, 0, 16);
		i = 0;
		while (((i < 16) && !((buf[i] == 0)))) {
			i++;
		}
		this.userName = new String(buf, 0, i);
		stream.read(buf, 0, 16);
		i = 0;
		while (((i < 16) && !((buf[i] == 0)))) {
			i++;
		}
		this.password = new String(buf, 0, i);
	}

	public void setPassword(String password) {
		if (password == null) {
			password = "";
		}
		// The 15-character cap leaves room for a terminating zero in the 16-byte field; for
		// example, "alice" is written as 5 bytes followed by 11 zeros.
		if (password.length() > 15) {
			throw new ArrayIndexOutOfBoundsException("Too big password.");
		}
		this.password = password;
	}

	public void setUserName(String userName) {
		if (userName == null) {
			userName = "";
		}
		if (userName.length() > 15) {
			throw new ArrayIndexOutOfBoundsException("Too big user name.");
		}
		this.userName = userName;
	}

	/**
	 * Copies the object and then re-applies both values through the setters. Any failure yields
	 * null instead of an exception.
	 */
	public java.lang.Object clone() {
		Credentials result;
		try {
			result = ((Credentials)(super.clone()));
			result.setUserName(userName);
			result.setPassword(password);
		}
		catch (java.lang.Exception e) {
			result = null;
		}
		return result;
	}

	public void writeTo(ByteStream stream) throws java.io.IOException {
	    int i;
	    byte[] buf;
	    byte[] userBytes;
	    byte[] passBytes;

		buf = new byte[16];
		userBytes = userName.getBytes();
		i = 0;
		while ((i < userBytes.length)) {
			if (i > 15) {
				break;
			}
			buf[i] = userBytes[i];
			i++;
		}
		stream.write(buf, 0, 16);
		passBytes = password.getBytes();
		i = 0;
		// The buffer still holds the user name, so it is zeroed before the password is copied in;
		// otherwise leftover user-name bytes would follow a shorter password.
		while (true) {
			if (!((i < 16))) {
				break;
			}
			buf[i] = 0;
			i++;
		}
		i = 0;
		while ((i < passBytes.length)) {
			if (i > 15) {
				break;
			}
			buf[i] = passBytes[i];
			i++;
		}
		stream.write(buf, 0, 16);
	}
}
