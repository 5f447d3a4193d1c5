/*
 * Passes another stream's bytes through unchanged while folding each one into a running 16-bit CRC
 * and a byte count. mark and reset save and restore both values along with the inner stream's
 * position, so bytes read again after a reset are not counted twice. close reads whatever is left,
 * throws CRCException unless the CRC ended at zero, and closes the inner stream either way.
 */
package com.dortezo.fitgpxconverter.util;

import java.io.IOException;
import java.io.InputStream;

public class CRCCheckerInputStream extends InputStream {

	private static final int crcTable[] = {
            0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
            0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400
    };
	
	private int crc = 0;
	private int count;
	private InputStream is;
	private int markedCrc = 0;	
	private int markedCount;

	
	public CRCCheckerInputStream(InputStream is) {
		this.is = is;
	}
	
	@Override
	public int read() throws IOException {
		int b = is.read();
		addCRCByte(b);
		return b;
	}
	
    @Override
	public int read(byte[] b, int off, int len) throws IOException {
		int r = is.read(b, off, len);
		for (int i = 0; i < r; i++) {
			// & 0xff turns each signed byte into 0 to 255, the same range read() returns.
			addCRCByte(b[off + i] & 0xff);
		}
		return r;
	}
	
	@Override
	public boolean markSupported() {
		return is.markSupported();
	}

	@Override
	public void mark(int readlimit) {
		markedCrc = crc;
		markedCount = count;
		is.mark(readlimit);
	}
	
	@Override
	public void reset() throws IOException {
		crc = markedCrc;
		count = markedCount;
		is.reset();
	}

	@Override
	public int available() throws IOException {
		return is.available();
	}
	
	@Override
	public void close() throws IOException {
		try {
			// Drain the rest of the stream so the CRC covers every byte
			while (read() > -1) ;
			checkCRC();
		} finally {
			is.close();
		}
	}

	public class CRCException extends IOException {
		
		public CRCException(String message) {
			super(message);
		}

	}

	/**
	 * Folds in the low nibble, then the high one: each step shifts the register right four bits,
	 * keeps 12 bits, and XORs table entries for the old low nibble and the data nibble. The -1
	 * that read() returns at end of stream is skipped, leaving the CRC and count unchanged.
	 */
	private void addCRCByte(int b) {
		if (b < 0) {
			return;
		}
		int tmp;

		tmp = crcTable[crc & 0xf];
		crc = (crc >> 4) & 0x0fff;
		crc = crc ^ tmp ^ crcTable[b & 0xf];

		tmp = crcTable[crc & 0xf];
		crc = (crc >> 4) & 0x0fff;
		crc = crc ^ tmp ^ crcTable[(b >> 4) & 0xf];
		count++;
	}

	private void checkCRC() throws IOException {
		if (crc != 0) {
			throw new CRCException("CRC Mismatch " + crc + " on " + count
					+ " bytes available " + is.available());
		}
	}

}
