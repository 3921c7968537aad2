/*
 * Encodes a byte array as standard Base64 text with '=' padding, emitting characters as bytes
 * arrive. A state counter tracks the position within each 3-byte group and keeps the previous byte
 * so its low bits can join the next one.
 */
package app.proxy;

import java.io.IOException;

abstract class Base64Encoder
{
	/** Base64 alphabet */
	private static final char[] _alphabet = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c',
			'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'+', '/' };

	/**
	 * Returns Base64 translation of the input byte array.
	 * 
	 * @param bytearray
	 *            byte array
	 */
	public static String encode(byte[] bytearray)
	{
		StringBuffer result = new StringBuffer();
		byte state = 0; /* number of bytes read */
		byte old = 0; /* old byte */

		/* encode to base64 */
		for (int i = 0; i < bytearray.length; i++)
		{
			byte cur = bytearray[i]; /* current byte */

			switch (state)
			{
			case 0:
			{
				result.append(_alphabet[(cur & 0xFC) >> 2]);
				break;
			}
			case 1:
			{
				// Low 2 bits of the previous byte and high 4 of this one; XOR acts as OR because
				// the bit ranges do not overlap.
				result.append(_alphabet[((old & 0x3) << 4) ^ ((cur & 0xF0) >> 4)]);
				break;
			}
			case 2:
			{
				result.append(_alphabet[((old & 0xF) << 2) ^ ((cur & 0xc0) >> 6)]);
				result.append(_alphabet[cur & 0x3f]);
				state = -1;
				break;
			}
			}

			old = cur;
			state++;
		}

		// One leftover byte gives two characters and '=='. For example, 0x4D alone becomes "TQ==":
		// 0x4D>>2 is 19 ('T') and (0x4D & 3)<<4 is 16 ('Q').
		if (state == 1)
		{
			result.append(_alphabet[(old & 0x3) << 4]);
			result.append('=');
			result.append('=');
		} else if (state == 2)
		{
			result.append(_alphabet[(old & 0xF) << 2]);
			result.append('=');
		} else if (state == 1)
		{
			try
			{
				throw new IOException();
			} catch (IOException ex)
			{
			}
		}

		return result.toString();
	}
}
