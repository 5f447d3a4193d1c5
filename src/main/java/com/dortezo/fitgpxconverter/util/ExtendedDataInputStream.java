/*
 * Adds little-endian readers to DataInputStream, plus variants that pick the byte order by an
 * argument: 0 means little-endian, and any other value uses the inherited big-endian method. Each
 * little-endian reader fills the first 2, 4 or 8 bytes of one shared buffer with readFully, so a
 * stream that ends early throws instead of returning partial data.
 */
package com.dortezo.fitgpxconverter.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExtendedDataInputStream extends DataInputStream {

	private byte[] buf = new byte[8];

	public ExtendedDataInputStream(InputStream is) {
		super(is);
	}

	public long readUnsignedInt() throws IOException {
		// readInt sign-extends, so adding 2^32 maps negatives into 0 to 4294967295; bytes FF FF FF
		// FF give -1, which then becomes 4294967295.
		long result = readInt();
		if (result < 0) {
			result += 1L << 32;
		}
		return result;
	}

	public long readUnsignedIntLittle() throws IOException {
		long result = readIntLittle();
		if (result < 0) {
			result += 1L << 32;
		}
		return result;
	}

	public final short readShortLittle() throws IOException {
		readFully(buf, 0, 2);
		// The first byte read is the low one, so bytes 34 12 give 0x1234.
		return (short) ((buf[1] & 0xFF) << 8 | (buf[0] & 0xFF));
	}

	public final int readUnsignedShortLittle() throws IOException {
		readFully(buf, 0, 2);
		return (buf[1] & 0xFF) << 8 | (buf[0] & 0xFF);
	}

	public final char readCharLittle() throws IOException {
		readFully(buf, 0, 2);
		return (char) ((buf[1] & 0xFF) << 8 | (buf[0] & 0xFF));
	}

	public final int readIntLittle() throws IOException {
		readFully(buf, 0, 4);
		// buf[3] is left unmasked because its sign extension fills exactly the top bits the
		// result's sign needs; the lower bytes are masked so that theirs do not.
		return (buf[3] << 24) | ((buf[2] & 0xFF) << 16) | ((buf[1] & 0xFF) << 8)
				| (buf[0] & 0xFF);
	}

	public final long readLongLittle() throws IOException {
		readFully(buf, 0, 8);
		// Each byte is widened to long before shifting, because an int shift by 48 or 56 would use
		// only the low five bits of the distance.
		return (long) buf[7] << 56L | (long) (buf[6] & 0xFF) << 48L
				| (long) (buf[5] & 0xFF) << 40L | (long) (buf[4] & 0xFF) << 32L
				| (long) (buf[3] & 0xFF) << 24L | (long) (buf[2] & 0xFF) << 16L
				| (long) (buf[1] & 0xFF) << 8L | (long) (buf[0] & 0xFF);
	}

	public final float readFloatLittle() throws IOException {
		// Reinterprets the assembled bits as an IEEE float rather than converting the integer's
		// value.
		return Float.intBitsToFloat(readIntLittle());
	}

	public final double readDoubleLittle() throws IOException {
		return Double.longBitsToDouble(readLongLittle());
	}
	
	public long readUnsignedInt(int endianness) throws IOException {
		if (endianness == 0) {
			return readUnsignedIntLittle();
		}
		return readUnsignedInt();
	}

	public final short readShort(int endianness) throws IOException {
		if (endianness == 0) {
			return readShortLittle();
		}
		return readShort();
	}
	public final int readUnsignedShort(int endianness) throws IOException {
		if (endianness == 0) {
			return readUnsignedShortLittle();
		}
		return readUnsignedShort();
	}

	public final char readChar(int endianness) throws IOException {
		if (endianness == 0) {
			return readCharLittle();
		}
		return readChar();
	}

	public final int readInt(int endianness) throws IOException {
		if (endianness == 0) {
			return readIntLittle();
		}
		return readInt();
	}

	public final long readLong(int endianness) throws IOException {
		if (endianness == 0) {
			return readLongLittle();
		}
		return readLong();
	}

	public final float readFloat(int endianness) throws IOException {
		if (endianness == 0) {
			return readFloatLittle();
		}
		return readFloat();
	}

	public final double readDouble(int endianness) throws IOException {
		if (endianness == 0) {
			return readDoubleLittle();
		}
		return readDouble();
	}

}
