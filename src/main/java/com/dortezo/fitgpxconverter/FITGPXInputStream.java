/*
 * Exposes the GPX text produced from a FIT byte stream as an InputStream that converts lazily.
 * Each refill reads up to 1024 source bytes and feeds them to FITParser, whose listener writes GPX
 * into a StringWriter whose buffer this class drains. Characters are encoded with the chosen
 * charset on demand; encoded bytes that don't fit the caller's array wait in a side buffer and are
 * served first on the next read. When the source ends, parser and writer are closed once so the
 * closing GPX text is emitted and drained before -1 is returned.
 */
package com.dortezo.fitgpxconverter;

import com.dortezo.fitgpxconverter.util.DefaultFITListener;
import com.dortezo.fitgpxconverter.util.GPXWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class FITGPXInputStream extends InputStream {

	private static final Charset DEFAULT_ENCODING = StandardCharsets.UTF_8;

	private static final int CHUNK_SIZE = 1024;
	/**
	 * A new chunk is read only while fewer characters are buffered than both the request and this
	 * limit, which bounds how much text can pile up.
	 */
	private static final int STRING_BUF_LIMIT = 1024;

	private InputStream in;
	private Charset charset;
	/**
	 * Holds encoded bytes left over from a read; encodingBufferOffset is the index of the next one
	 * to serve.
	 */
	private byte[] encodingBuffer;
	private int encodingBufferOffset;
	private GPXWriter gpxWriter;
	private FITParser parser;
	/**
	 * This is the StringWriter's own buffer, so text written through gpxWriter shows up here
	 * directly.
	 */
	private StringBuffer buffer;
	private boolean eofReached = false;
	private byte[] chunk = new byte[CHUNK_SIZE];
	private byte[] oneByteBuf = new byte[1];

	/**
	 * Creates a new FITGPXInputStream
	 *
	 * @param in FIT InputStream
	 * @throws java.io.IOException
	 */
	public FITGPXInputStream(InputStream in) throws IOException {
		this(in, DEFAULT_ENCODING);
	}

	/**
	 * Creates a new FITGPXInputStream
	 *
	 * @param in FIT InputStream
	 * @param charset Character encoding to use for output.
	 * @throws java.io.IOException
	 */
	public FITGPXInputStream(InputStream in, Charset charset) throws IOException {
		this.in = in;
		this.charset = charset;

		StringWriter sw = new StringWriter();
		gpxWriter = new GPXWriter(sw, charset);
		buffer = sw.getBuffer();

		parser = new FITParser(new DefaultFITListener(gpxWriter));
	}

	@Override
	public int read() throws IOException {
		if (readBytes(oneByteBuf, 0, 1) < 0) {
			return -1;
		}
		// Masking turns a byte of 0xFF into 255, keeping -1 free as the end-of-stream value.
		return oneByteBuf[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return readBytes(b, off, len);
	}

	@Override
	public void close() throws IOException {
		try {
			parser.close();
			gpxWriter.close();
		} finally {
			in.close();
		}
	}

	private int readBytes(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}

		int tmp = readFromEncodingBuffer(b, off, len);
		int fromString = readFromStringBuffer(b, off + tmp, len - tmp);
		if (fromString < 0) {
			// If leftover bytes were copied but no text remains, those bytes are returned; -1 is
			// returned only when nothing was copied.
			return tmp > 0 ? tmp : -1;
		}
		tmp += fromString;

		return tmp;
	}

	private int readFromEncodingBuffer(byte[] b, int off, int len) {
		int tmpLen = 0;
		if (encodingBuffer != null) {
			// Example: 5 leftover bytes at offset 2 with len 10 copies 3, moves the offset to 5
			// and drops the array.
			tmpLen = Math.min(len, (encodingBuffer.length - encodingBufferOffset));
			System.arraycopy(encodingBuffer, encodingBufferOffset, b, off, tmpLen);

			encodingBufferOffset += tmpLen;
			if (encodingBufferOffset >= encodingBuffer.length) {
				encodingBuffer = null;
			}
		}
		return tmpLen;
	}

	private int readFromStringBuffer(byte[] b, int off, int len) throws IOException {
		int totalRead = 0;
		boolean foundMore = true;
		while (len > 0 && foundMore) {
			if (buffer.length() < len && buffer.length() < STRING_BUF_LIMIT) {
				foundMore = readChunk();
				// On the first end of input, closing parser and writer flushes the final GPX into
				// the buffer, and foundMore is forced true so the loop drains it.
				if (!foundMore && !eofReached) {
					parser.close();
					gpxWriter.close();
					eofReached = true;
					foundMore = true;
				}
			}

			// This counts characters, not bytes; a character can encode to several bytes, which is
			// why the leftover handling below exists.
			int tmpLen = Math.min(len, buffer.length());
			byte[] tmpBuf = buffer.substring(0, tmpLen).getBytes(charset);
			buffer.delete(0, tmpLen);

			int bytesCopied = Math.min(len, tmpBuf.length);
			System.arraycopy(tmpBuf, 0, b, off + totalRead, bytesCopied);

			totalRead += bytesCopied;
			len -= bytesCopied;

			// Example: len 3 and two characters of 2 bytes each give 4 bytes, 3 are copied and 1
			// is kept. This happens only when len reaches zero, so the loop ends before it could
			// be overwritten.
			if (bytesCopied < tmpBuf.length) {
				encodingBuffer = tmpBuf;
				encodingBufferOffset = bytesCopied;
			}
		}

		if (totalRead == 0) {
			return -1;
		}
		return totalRead;
	}

	private boolean readChunk() throws IOException {
		int len = in.read(chunk);
		// A read of zero bytes still counts as more input, though nothing is parsed.
		if (len < 0) {
			return false;
		} else if (len > 0) {
			parser.write(chunk, 0, len);
			// Flushing makes the parser decode the buffered bytes now, so the listener writes GPX
			// before this read continues.
			parser.flush();
		}
		return true;
	}
}
