package com.dortezo.fitgpxconverter;

import com.dortezo.fitgpxconverter.util.DefaultFITListener;
import com.dortezo.fitgpxconverter.util.GPXWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Accepts FIT bytes through write and writes GPX to out as records are parsed.
 */
public class FITGPXOutputStream extends OutputStream {

	private static final Charset DEFAULT_ENCODING = StandardCharsets.UTF_8;

	private GPXWriter gpxWriter;
	private FITParser parser;

	/**
	 * Creates a new FITGPXOutputStream
	 *
	 * @param out GPX OutputStream
	 * @throws java.io.IOException
	 */
	public FITGPXOutputStream(OutputStream out) throws IOException {
		this(out, DEFAULT_ENCODING);
	}

	/**
	 * Creates a new FITGPXOutputStream
	 *
	 * @param out GPX OutputStream
	 * @param charset Character encoding to use for output.
	 * @throws java.io.IOException
	 */
	public FITGPXOutputStream(OutputStream out, Charset charset) throws IOException {
		this.gpxWriter = new GPXWriter(out, charset);
		this.parser = new FITParser(new DefaultFITListener(gpxWriter));
	}

	@Override
	public void write(int b) throws IOException {
		parser.write(b & 0xff);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		parser.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		// The parser is closed first so its last records reach the writer before the writer is
		// closed.
		try {
			parser.close();
		} finally {
			gpxWriter.close();
		}
	}

	@Override
	public void flush() throws IOException {
		// Same order as close: parsed output is pushed into the writer before the writer is
		// flushed.
		parser.flush();
		gpxWriter.flush();
	}
}
