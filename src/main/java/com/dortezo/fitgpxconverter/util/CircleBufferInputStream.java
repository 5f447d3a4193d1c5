package com.dortezo.fitgpxconverter.util;

import java.io.IOException;
import java.io.InputStream;

public class CircleBufferInputStream extends InputStream {

	private int bufSize;
	private int buffer[];
	private int readHead;
	private int writeHead;
	private int mark = -1;
	
	private boolean eofReached = false;
	
	public CircleBufferInputStream(int capacity) {
		// One slot always stays empty, so readHead == writeHead can only mean the buffer is empty,
		// never that it is full.
		bufSize = capacity + 1;		
		buffer = new int[bufSize];
		writeHead = readHead = 0;
		mark = 0;
	}
	
	@Override
	public int read() throws IOException {
		int result;
		// An empty buffer returns -1 only after markEOF. Before that, the writer must get ahead of
		// the reader, or the read fails.
		if (readHead == writeHead) {
			if (eofReached) {
				return -1;
			} else {
				throw new IOException("Circular buffer read head caught up with write head");
			}
		}
		result = buffer[readHead];		
		readHead = (readHead + 1) % bufSize;
		return result;
	}
	
	@Override
	public int available() {
		if (writeHead >= readHead) {
			return writeHead - readHead;
		} else {
			return bufSize - (readHead - writeHead);
		}
	}
	
	@Override
	public void mark(int limit) {
		// This must run before mark is taken because extendBuffer can move readHead to 0 when it
		// flattens wrapped data.
		extendBuffer(limit);
		mark = readHead;
 	}
	
	@Override
	public void reset() throws IOException {
		if (mark < 0) {
			throw new IOException("Mark not set or invalidated");
		}		
		readHead = mark;
	}
	
	@Override
	public boolean markSupported() {
		return true;
	}
	
	public void markEOF() {
		eofReached = true;
	}

	public void write(int b) throws IOException {
		if (eofReached) {
			throw new IOException("Can't write when EOF has been marked");
		}
		// This slot is about to be overwritten, so reset can no longer return to it. A mark at the
		// read head holds nothing yet.
		if (writeHead == mark && readHead != mark) {
			mark = -1;
		}
		buffer[writeHead] = b & 0xff;	
		writeHead = (writeHead + 1) % bufSize;
		if (writeHead == readHead) {
			throw new IOException("Circular buffer write head caught up with read head.");
		}
	}
	
	public void write(byte b[], int off, int len) throws IOException {
		if (eofReached) {
			throw new IOException("Can't write when EOF has been marked");
		}
		if (len > bufSize - 1 - available()) {
			throw new IOException("CircleBufferInputStream overflow");
		}		
		int countBeforeWrap = Math.min(bufSize - writeHead, len);
		
		for (int i=0;i<len;i++) {
			// As in write(int), overwriting the marked slot drops the mark.
			if ((writeHead + i) % bufSize == mark && readHead != mark) {
				mark = -1;
			}
			buffer[(writeHead + i) % bufSize] = b[off + i] & 0xff;
		}
		writeHead = (writeHead + len) % bufSize;
	}

	public void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}
	
	/**
	 * limit is the new total array length. A limit no larger than the current one leaves the
	 * buffer unchanged.
	 */
	public void extendBuffer(int limit) {
		if (limit <= bufSize) {
			return;
		}
		int extBuf[] = new int[limit];
		if (writeHead >= readHead) {
			// Data is in 1 block, no wrapping needed
			System.arraycopy(buffer, 0, extBuf, 0, bufSize);
		} else {
			// Flatten this out and start from 0
			// Copy from readHead to end of current buffer
			System.arraycopy(buffer, readHead, extBuf, 0, bufSize - readHead);
			// Copy from 0 to readHead - 1
			System.arraycopy(buffer, 0, extBuf, bufSize - readHead, readHead);
			// Unread data now starts at index 0, so both heads are moved into the flattened
			// layout.
			writeHead += bufSize - readHead;
			readHead = 0;
		}
		buffer = extBuf;
		bufSize = limit;
	}
	
}
