/*
 * Parses FIT binary data written to it as an OutputStream and calls a FITListener with a Waypoint
 * per positioned record and a Lap per lap message. Bytes go into a 2048-byte circular buffer read
 * through a CRC-checking data stream. flushBuffer runs once 1024 bytes are waiting and on flush or
 * close; it parses the header once, then every whole record available. Each step marks first and,
 * when a record is incomplete, resets and restores the remaining-data count, so a record split
 * across writes is parsed again from its start. Definitions are stored per local type and used to
 * decode later data messages.
 */
package com.dortezo.fitgpxconverter;

import com.dortezo.fitgpxconverter.util.CRCCheckerInputStream;
import com.dortezo.fitgpxconverter.util.CircleBufferInputStream;
import com.dortezo.fitgpxconverter.util.ExtendedDataInputStream;

import static com.dortezo.fitgpxconverter.util.FITConstants.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FITParser extends OutputStream {

	/**
	 * Added in toOffsetDateTime to turn FIT seconds into Unix epoch seconds.
	 */
	private static final int GTIME_OFFSET = 631065600; // Difference between unix and GARMIN time bases
	private static final int BUF_SIZE = 2048;
	/**
	 * Parsing starts when half the buffer is filled, and writes are split into pieces of this
	 * size.
	 */
	private static final int FLUSH_STEPS = (BUF_SIZE / 2);
	private static final int CONSUME_CHUNK_SIZE = 4 * 1024;

	/**
	 * Set by a timer start event and cleared by the next trackpoint, which it marks as starting a
	 * new segment.
	 */
	private boolean newTrkseg = false;

	FITData fitData;
	private boolean headerParsed = false;
	/**
	 * Saved at each mark so that reset can undo the length decrements of a partly parsed record.
	 */
	private long markedFitDataLen = 0;
	
	CircleBufferInputStream buffer;
	ExtendedDataInputStream is;
	FITListener listener;

	public FITParser(FITListener listener) {
		this.fitData = new FITData();
		this.buffer = new CircleBufferInputStream(BUF_SIZE);
		this.is = new ExtendedDataInputStream(new CRCCheckerInputStream(buffer));
		this.listener = listener;
	}

	/**
	 * Returns false, consuming nothing once the caller resets, until the whole header is buffered;
	 * throws on a length under 12, a major version above 2 or a missing signature.
	 */
	private boolean fitParseHeader() throws IOException {
		int fitHeaderLen;
		int fitHeaderVersion;
		byte[] sig = new byte[4];

		if (is.available() < 1) {
			return false;
		}

		fitHeaderLen = is.readUnsignedByte();
		if (fitHeaderLen < 12) {
			throw new FITConversionException("Bad header");
		}

		if (is.available() < fitHeaderLen) {
			return false;
		}

		fitHeaderVersion = is.readUnsignedByte();
		// The upper nibble is the major version and the lower nibble the minor.
		if ((fitHeaderVersion >> 4) > 2) {
			throw new FITConversionException("Unsupported protocol version " + (fitHeaderVersion >> 4) + (fitHeaderVersion & 0x0f));
		}

		/* profile version = */ is.readUnsignedShort();

		// Number of data bytes after the header; every fitRead call subtracts what it reads, and
		// record parsing stops at zero.
		fitData.len = is.readUnsignedIntLittle();

		is.readFully(sig);
		if (sig[0] != '.' || sig[1] != 'F' || sig[2] != 'I' || sig[3] != 'T') {
			throw new FITConversionException("FIT signature missing  ");
		}

		// Header bytes past the first 12 are skipped, e.g. 2 bytes for a 14-byte header.
		is.skipBytes(fitHeaderLen - 12);

		fitData.globalUTCOffset = 0;
		
		return true;
	}

	private int fitReadUnsignedByte() throws IOException {
		fitData.len -= 1;
		return is.readUnsignedByte();
	}

	private int fitReadUnsignedShort() throws IOException {
		fitData.len -= 2;
		return is.readUnsignedShort(fitData.endian);			
	}

	private long fitReadUnsignedInt() throws IOException {			
		fitData.len -= 4;
		return is.readUnsignedInt(fitData.endian);
	}

	private boolean fitParseDefinitionMessage(int type) throws IOException {
		FITMessageDef msg;
		FITField field;
		int fieldCount;
		int localType;

		// The fixed part of the definition must be buffered before any of it is read, because a
		// false return makes flushBuffer rewind.
		if (is.available() < 5+1) {
			return false;
		}

		// The low 4 bits give local types 0-15; a new definition for the same type replaces the
		// old one.
		localType = type & 0x0f;

		msg = new FITMessageDef();

		fitReadUnsignedByte(); // reserved, discard
		msg.endian = fitReadUnsignedByte();
		if (msg.endian > 1) {
			throw new FITConversionException("Bad endian field 0x" + msg.endian);
		}
		// Multi-byte reads use fitData.endian: the definition's own fields here, and each data
		// message sets it from its definition.
		fitData.endian = msg.endian;
		msg.globalID = fitReadUnsignedShort();

		fieldCount = fitReadUnsignedByte();
		// Each field definition takes 3 bytes: number, size and base type.
		if (is.available() < 3*fieldCount) {
			return false;
		}

		for (int i = 0; i < fieldCount; i++) {
			int id = fitReadUnsignedByte();
			int size = fitReadUnsignedByte();
			int base = fitReadUnsignedByte();
			field = new FITField(id, size, base);
			msg.fields.add(field);
		}

		// Bit 5 announces developer fields; they are stored with id kFieldInvalid so data messages
		// still read past their bytes.
		if ((type & (1 << 5)) != 0) {
			if (is.available() < 1) {
				return false;
			}

			fieldCount = fitReadUnsignedByte();
			if (fieldCount > 0) {
				if (is.available() < 3*fieldCount) {
					return false;
				}

				for (int i = 0; i < fieldCount; i++) {
					int id = fitReadUnsignedByte();
					int size = fitReadUnsignedByte();
					int num = fitReadUnsignedByte();
					field = new FITField(id, size, num);
					field.id = kFieldInvalid;
					msg.fields.add(field);
				}
			}
		}


		fitData.messageDef.put(localType, msg);

		return true;
	}

	/**
	 * Reads 1-, 2- and 4-byte integer types unsigned in the current byte order; for a size
	 * mismatch, a string or an unknown type it reads field.size bytes and returns -1. A 4-byte
	 * 0xffffffff is 4294967295 in the long, so it doesn't collide with -1.
	 */
	private long fitReadField(FITField field) throws IOException {
		long tmp = -1;
		switch (field.type) {
			case kTypeEnum:
			case 0x01: // signed char
			case kTypeUint8:
				if (field.size != 1) {
					break;
				}
				tmp = fitReadUnsignedByte();
				break;
			case 0x83: // signed short
			case kTypeUint16:
				if (field.size != 2) {
					break;
				}
				tmp = fitReadUnsignedShort();
				break;
			case kTypeSint32:
			case kTypeUint32:
				if (field.size != 4) {
					break;
				}
				tmp = fitReadUnsignedInt();
				break;
			case kTypeString:
			default:
				break;
		}
		if (tmp == -1) {
			for (int i = 0; i < field.size; i++) {
				fitReadUnsignedByte();
			}
		}
		return tmp;
	}

	private long timestampToUTC(long ts) {
		// Values below 0x10000000 are device-relative and are shifted by the UTC offset from
		// device settings, e.g. 1000 with offset 3600 gives 4600; larger values are absolute.
		if (ts < 0x10000000) {
			ts += fitData.globalUTCOffset;
		}
		return ts;
	}

	private boolean fitParseData(FITMessageDef msg, int timestampOffset) throws IOException {
		FITField field;
		long tmp;

		fitData.endian = msg.endian;
		// The compressed header's time offset is added to the last timestamp, which then moves to
		// the result.
		long timestamp = fitData.lastTimestamp + timestampOffset;
		fitData.lastTimestamp = timestamp;
		// These start values mean "not present" and are checked after all fields are read.
		short temperature = 0x7f, cadence = 0xff, heartrate = 0xff;
		int speed = 0xffff, altitude = 0xffff, power = 0xffff;
		int lat = Integer.MAX_VALUE, lon = Integer.MAX_VALUE;
		long end_lat = Integer.MAX_VALUE, end_lon = Integer.MAX_VALUE, elapsed_time = Integer.MAX_VALUE, total_distance = Integer.MAX_VALUE;
		long start_time = -1;
		short event = 0xff, event_type = 0xff;

		for (int i = 0; i < msg.fields.size(); i++) {
			field = msg.fields.get(i);
			// A field that isn't fully buffered ends the parse with false, and flushBuffer rewinds
			// to the record start.
			if (is.available() < field.size) {
				return false;
			}
			tmp = fitReadField(field);
			// A timestamp in any message becomes the base for later compressed headers.
			if (field.id == kFieldTimestamp) {
				timestamp = timestampToUTC(tmp);
				fitData.lastTimestamp = timestamp;
				continue;
			}
			switch (msg.globalID) {
				case kIdDeviceSettings:
					switch (field.id) {
						case kFieldGlobalUtcOffset:
							fitData.globalUTCOffset = tmp;
							break;
						default:
					}
					break;
				case kIdLap:
					switch (field.id) {
						case kFieldStartTime:
							start_time = timestampToUTC(tmp);
							break;
						case kFieldStartLatitude:
							lat = (int) tmp;
							break;
						case kFieldStartLongitude:
							lon = (int) tmp;
							break;
						case kFieldEndLatitude:
							end_lat = (int) tmp;
							break;
						case kFieldEndLongitude:
							end_lon = (int) tmp;
							break;
						case kFieldElapsedTime:
							elapsed_time = tmp;
							break;
						case kFieldTotalDistance:
							total_distance = tmp;
							break;
						default:
					}
					break;
				case kIdRecord:
					switch (field.id) {
						case kFieldLatitude:
							lat = (int) tmp;
							break;
						case kFieldLongitude:
							lon = (int) tmp;
							break;
						case kFieldAltitude:
							// 0xffff is treated as invalid, as 0xffffffff is for the 32-bit fields
							// 78 and 73, which also fill altitude and speed. The last valid one
							// read wins.
							if (tmp != 0xffff) {
								altitude = (int) tmp;
							}
							break;
						case kFieldHeartRate:
							heartrate = (short) tmp;
							break;
						case kFieldCadence:
							cadence = (short) tmp;
							break;
						case kFieldSpeed:
							if (tmp != 0xffff) {
								speed = (int) tmp;
							}
							break;
						case kFieldPower:
							power = (int) tmp;
							break;
						case kFieldTemperature:
							// The field is a signed byte, so it is sign-extended.
							temperature = (byte) tmp;
							break;
						case kFieldEnhancedAltitude:
							if (tmp != 0xffffffffL) {
								altitude = (int) tmp;
							}
							break;
						case kFieldEnhancedSpeed:
							if (tmp != 0xffffffffL) {
								speed = (int) tmp;
							}
							break;
						default:
					}
					break;
				case kIdEvent:
					switch(field.id) {
						case kFieldEvent:
							event = (short) tmp;
							break;
						case kFieldEventType:
							event_type = (short) tmp;
							break;
						default:
							break;
					}
					break;
			}
		}
		switch (msg.globalID) {
			case kIdRecord:
				// Records without both latitude and longitude, e.g. heart rate only, produce no
				// trackpoint.
				if (lat != Integer.MAX_VALUE && lon != Integer.MAX_VALUE) {
					Waypoint trackpoint = new Waypoint();

					if (lat != Integer.MAX_VALUE) {
						trackpoint.setLat(semicircleToDegree(lat));
					}

					if (lon != Integer.MAX_VALUE) {
						trackpoint.setLon(semicircleToDegree(lon));
					}

					if (altitude != 0xffff) {
						// Raw altitude is scaled by 5 and offset by 500, e.g. 2600 gives 20.0.
						trackpoint.setAltitude(altitude / 5.0 - 500);
					}

					trackpoint.setTimestamp(toOffsetDateTime(timestamp));

					if (speed != 0xffff) {
						// Raw speed is divided by 1000, e.g. 5000 gives 5.0.
						trackpoint.setSpeed(speed / 1000.0f);
					}

					if (heartrate != 0xff) {
						trackpoint.setHeartrate(heartrate);
					}

					if (cadence != 0xff) {
						trackpoint.setCadence(cadence);
					}

					if (power != 0xffff) {
						trackpoint.setPower(power);
					}

					if (temperature != 0x7f) {
						trackpoint.setTemperature(temperature);
					}

					if (newTrkseg) {
						trackpoint.setIsNewTrkseg(true);
						newTrkseg = false;
					}

					listener.onTrackpoint(trackpoint);
				}
				break;
			case kIdLap:
				Lap lap = new Lap();

				if (lat != Integer.MAX_VALUE) {
					lap.setStartLat(semicircleToDegree(lat));
				}

				if (lon != Integer.MAX_VALUE) {
					lap.setStartLon(semicircleToDegree(lon));
				}

				if (end_lat != Integer.MAX_VALUE) {
					lap.setEndLat(semicircleToDegree(end_lat));
				}

				if (end_lon != Integer.MAX_VALUE) {
					lap.setEndLon(semicircleToDegree(end_lon));
				}

				if (start_time != -1) {
					lap.setStartTime(toOffsetDateTime(start_time));
				}

				if (elapsed_time != Integer.MAX_VALUE) {
					// The raw elapsed time is treated as milliseconds.
					lap.setElapsedTime(Duration.ofMillis(elapsed_time));
				}

				if (total_distance != Integer.MAX_VALUE) {
					lap.setTotalDistance(total_distance);
				}

				listener.onLap(lap);
				break;
				
			case kIdEvent:
				// Only a timer start event opens a new track segment; other events are ignored.
				if (event == kEventTimer && event_type == kEventTypeStart) {
					newTrkseg = true;
				}
				break;
		}
		return true;
	}

	private boolean fitParseDataMessage(int type) throws IOException {
		FITMessageDef msg;
		int localType = type & 0x0f;

		if (!fitData.messageDef.containsKey(localType)) {
			throw new FITConversionException("Message " + localType + " hasn't been defined before being used");
		}
		msg = fitData.messageDef.get(localType);

		return fitParseData(msg, 0);
	}

	private boolean fitParseCompressedMessage(int type) throws IOException {
		FITMessageDef msg;
		// In a compressed header, bits 5-6 give local type 0-3 and bits 0-4 give the low 5 bits of
		// the timestamp, which roll over past the last timestamp's.
		int localType = (type >> 5) & 0x3;

		if (!fitData.messageDef.containsKey(localType)) {
			throw new FITConversionException("Compressed message " + localType + " hasn't been defined before being used");
		}
		msg = fitData.messageDef.get(localType);

		// Example: last timestamp 1000 has low bits 8; a header offset of 3 gives (3 - 1000) &
		// 0x1f = 27, so the timestamp becomes 1027, whose low bits are 3.
		return fitParseData(msg, ((type & 0x1f) - (int) fitData.lastTimestamp) & 0x1f);
	}

	private boolean fitParseRecord() throws IOException {
		int type;

		if (is.available() < 1) {
			return false;
		}

		type = fitReadUnsignedByte();
		// Bit 7 marks a compressed-timestamp header and bit 6 a definition; otherwise the record
		// is a data message.
		if ((type & 0x80) != 0) {
			return fitParseCompressedMessage(type);
		}
		if ((type & 0x40) != 0) {
			return fitParseDefinitionMessage(type);
		}
		return fitParseDataMessage(type);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		int i = off;

		while (i < off + len) {
			// Example: a 3000-byte write is buffered as 1024, 1024 and 952 bytes, with a parse
			// after each piece that leaves at least 1024 bytes waiting.
			int actualLen = Math.min(FLUSH_STEPS, (off + len) - i);
			buffer.write(b, i, actualLen);
			if (buffer.available() >= FLUSH_STEPS) {
				flushBuffer();
			}
			i += FLUSH_STEPS;
		}
	}

	@Override
	public void write(int b) throws IOException {
		this.buffer.write(b & 0xFF);

		if (this.buffer.available() >= FLUSH_STEPS) {
			flushBuffer();
		}
	}

	@Override
	public void close() throws IOException {
		flushBuffer();
		// Data bytes still expected after a final parse mean the input ended inside the data
		// section.
		if (fitData.len > 0) {
			throw new FITConversionException("OutputStream closed before end of data");
		}
		buffer.markEOF();
		is.close();
	}

	@Override
	public void flush() throws IOException {
		flushBuffer();
	}

	/**
	 * Reads the whole input in 4 KiB chunks, then flushes so all buffered bytes are parsed; it
	 * doesn't close this stream or the input.
	 */
	public void consumeInputStream(InputStream input) throws IOException {
		byte[] buffer = new byte[CONSUME_CHUNK_SIZE];
		int len;

		do {
			len = input.read(buffer);
			if (len > -1) {
				write(buffer, 0, len);
			}
		} while (len > -1);

		flush();
	}

	private void flushBuffer() throws IOException {
		boolean finished = false;

		// The header is retried on each flush until it is complete; on failure the read position
		// goes back so its bytes are read again.
		if (!headerParsed) {
			mark();
			headerParsed = fitParseHeader();
			if (headerParsed) {
				finished = false;
			} else {
				reset();
				return;
			}
		}

		// Stops on an incomplete record or once the declared data length is used up.
		while (!finished && fitData.len > 0) {
			mark();
			finished = !fitParseRecord();
		}

		// An incomplete record is rewound for the next flush; otherwise every data byte was parsed
		// and any rest still buffered is discarded.
		if (finished) {
			reset();
		} else {
			is.skip(is.available());
		}
	}

	private double semicircleToDegree(long s) {
		// 2^31 semicircles make 180 degrees, e.g. 0x40000000 gives 90.0.
		return (s * (180.0 / Math.pow(2, 31)));
	}

	private void mark() {
		// The read limit is the buffer size, and the remaining length is saved with the mark.
		is.mark(BUF_SIZE);
		markedFitDataLen = fitData.len;
	}

	private void reset() throws IOException {
		is.reset();
		fitData.len = markedFitDataLen;
	}

	private OffsetDateTime toOffsetDateTime(long timestamp) {
		// The FIT time is shifted to Unix seconds and read as UTC with a zero offset.
		return OffsetDateTime.of(LocalDateTime.ofEpochSecond(timestamp + GTIME_OFFSET, 0, ZoneOffset.UTC), ZoneOffset.UTC);
	}

	private class FITData {

		/**
		 * Definitions keyed by local message type, looked up by data and compressed messages.
		 */
		public Map<Integer, FITMessageDef> messageDef = new HashMap<Integer, FITMessageDef>();
		public long lastTimestamp;
		public long globalUTCOffset;
		public long len;
		/**
		 * Byte order for multi-byte reads, copied from the definition being read or decoded.
		 */
		public int endian;

		public FITData() {}
	}

	private class FITMessageDef {

		public int endian;
		public int globalID;
		public List<FITField> fields = new ArrayList<FITField>();

		public FITMessageDef() {}
	}

	private class FITField {

		/**
		 * For developer fields, type holds the byte read after the size rather than a base type.
		 */
		public int id, size, type;

		public FITField(int id, int size, int type) {
			this.id = id;
			this.size = size;
			this.type = type;
		}
	}

	/**
	 * Called during parsing with each trackpoint and lap as soon as its message is decoded.
	 */
	public interface FITListener {

		void onTrackpoint(Waypoint trackpoint);

		void onLap(Lap lap);
	}

	public class FITConversionException extends IOException {

		public FITConversionException(String message) {
			super(message);
		}
	}
}
