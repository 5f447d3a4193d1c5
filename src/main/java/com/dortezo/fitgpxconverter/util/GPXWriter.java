/*
 * Writes GPX 1.1 as a stream of text. The constructor prints the XML declaration, the gpx root and
 * an open track segment. writeTrackpoint prints each trkpt at once, while writeWaypoint only
 * queues points. close ends the segment and track, prints the queued points as wpt elements after
 * the track, then closes the root and the underlying writer, so it has to be the last call.
 */
package com.dortezo.fitgpxconverter.util;

import com.dortezo.fitgpxconverter.Waypoint;

import java.io.BufferedWriter;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class GPXWriter implements AutoCloseable, Flushable {
	
	/**
	 * Closes the current segment and opens the next, keeping the trkseg tags balanced between the
	 * head and the tail.
	 */
	private static final String OUT_GPX_NEW_SEG = "  </trkseg>\n  <trkseg>\n";

	private static final String OUT_GPX_TAIL = "</gpx>\n";

	private static final String OUT_GPX_TRK_TAIL =
			"  </trkseg>\n"
			+ " </trk>\n";

	private static final Charset DEFAULT_ENCODING = StandardCharsets.UTF_8;	
	
	private final String OUT_GPX_HEAD = 
		"<?xml version=\"1.0\" encoding=\"%s\"?>\n" +
		"<gpx creator=\"Converted by FITGPXConverter\" version=\"1.1\" "
    	+ "xmlns=\"http://www.topografix.com/GPX/1/1\" "
    	+ "xmlns:gpxtrx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" "
    	+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
    	+ "xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" "
    	+ "xmlns:gpxx=\"http://www.garmin.com/xmlschemas/WaypointExtension/v1\" "
    	+ "xmlns:nmea=\"http://trekbuddy.net/2009/01/gpx/nmea\">\n "
    	+ "<trk>  <trkseg>";	
	
	private List<Waypoint> waypoints = new LinkedList<Waypoint>();
	private PrintWriter out;


	public GPXWriter(OutputStream os) {
		this(os, DEFAULT_ENCODING);		
	}

	public GPXWriter(OutputStream os, Charset charset) {
		out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os, charset)));
		out.printf(OUT_GPX_HEAD, charset);
	}

	/**
	 * Here the charset only fills the encoding label in the XML declaration; the bytes are encoded
	 * however the given writer encodes them.
	 */
	public GPXWriter(Writer writer, Charset charset) {
		out = new PrintWriter(writer);
		out.printf(OUT_GPX_HEAD, charset);
	}
	
	public GPXWriter(Writer writer) {
		this(writer, DEFAULT_ENCODING);
	}
	
	public void writeWaypoint(Waypoint waypoint) {
		waypoints.add(waypoint);
	}
	
	public void writeTrackpoint(Waypoint waypoint) {
		if (waypoint.getIsNewTrkseg()) {
			out.printf(OUT_GPX_NEW_SEG);
		}
		outputPoint(waypoint, "   ", "trkpt");
	}
	
    private void outputPoint(Waypoint wp, String ind, String elem) {
    	// Locale.ROOT keeps a dot as the decimal separator whatever the default locale is; %f
    	// writes six decimals, so 1.5 becomes 1.500000.
    	out.printf(Locale.ROOT, "%s<%s lat=\"%f\" lon=\"%f\">\n", ind, elem, wp.getLat(), wp.getLon());
    	String name = wp.getShortname();
    	String desc = wp.getDescription();
    	// The description falls back to the name, but all three text elements are written only
    	// when a name exists, so a description without a name is dropped.
    	if (desc == null) {
    		desc = name;
    	}
    	if (name != null) {
	    	out.printf("%s <name>%s</name>\n", ind, escapeXml(name));
	    	out.printf("%s <cmt>%s</cmt>\n", ind, escapeXml(name));
	    	out.printf("%s <desc>%s</desc>\n", ind, escapeXml(desc));
    	}
    	OffsetDateTime ts = wp.getTimestamp();
    	if (ts != null) {
    		// The time is shifted to UTC and printed with a Z suffix, so 14:00 at offset +02:00 is
    		// written as 12:00:00Z.
    		out.printf("%s <time>%s</time>\n", ind, DateTimeFormatter
    				.ISO_INSTANT.format(ts.withOffsetSameInstant(ZoneOffset.UTC)));
    	}
    	if (wp.getHasAltitude()) {
    		out.printf(Locale.ROOT, "%s <ele>%.3f</ele>\n", ind, wp.getAltitude());
    	}
    	if (wp.getHasSpeed()) {
    		out.printf(Locale.ROOT, "%s <speed>%.6f</speed>\n", ind, wp.getSpeed());
    	}
    	writeExtensions(wp);
    	out.printf("%s</%s>\n", ind, elem);
    }

    // Escapes markup characters so text is safe as XML element content
    private static String escapeXml(String s) {
    	if (s == null) {
    		return null;
    	}
    	// & is replaced first; doing it later would turn the & of every &lt; and &gt; into &amp;.
    	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    
	private void writeExtensions(Waypoint wp) {
		if (!wp.getHasPower() && !wp.getHasSpeed() && !wp.getHasTemperature() && !wp.getHasHeartrate()
				&& !wp.getHasCadence()) {
			return;
		}
		out.printf("    <extensions>\n");
		// Power sits directly under extensions, while temperature, heart rate and cadence go
		// inside one TrackPointExtension, which is opened only when at least one of them is
		// present.
		if (wp.getHasPower()) {
			out.printf("     <power>%d</power>\n", wp.getPower());
		}
		if (wp.getHasTemperature() || wp.getHasHeartrate() || wp.getHasCadence()) {
			out.printf("     <gpxtpx:TrackPointExtension>\n");
			if (wp.getHasTemperature()) {
				out.printf("      <gpxtpx:atemp>%d</gpxtpx:atemp>\n", wp.getTemperature());
			}
			if (wp.getHasHeartrate()) {
				out.printf("      <gpxtpx:hr>%d</gpxtpx:hr>\n", wp.getHeartrate());					
			}
			if (wp.getHasCadence()) {
				out.printf("      <gpxtpx:cad>%d</gpxtpx:cad>\n", wp.getCadence());
			}
			out.printf("     </gpxtpx:TrackPointExtension>\n");
		}
		out.printf("    </extensions>\n");
	}

	@Override
	public void close() throws IOException {
		out.printf(OUT_GPX_TRK_TAIL);
		Waypoint w;
		Iterator<Waypoint> it = waypoints.iterator();
		while (it.hasNext()) {
			w = it.next();
			outputPoint(w, " ", "wpt");
		}
		out.printf(OUT_GPX_TAIL);
		// Closing the PrintWriter also closes the writer or stream it wraps.
		out.close();
	}

	@Override
	public void flush() throws IOException {
		// Pushes buffered text out without writing the closing tags, so the output is not yet a
		// complete document.
		out.flush();		
	}
	
}
