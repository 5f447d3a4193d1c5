/*
 * Turns parser callbacks into GPX output: each trackpoint goes straight to the writer and is
 * remembered, and each lap becomes a waypoint named LAP001, LAP002 and so on, placed at the lap's
 * end position or else at the last trackpoint.
 */
package com.dortezo.fitgpxconverter.util;

import com.dortezo.fitgpxconverter.FITParser;
import com.dortezo.fitgpxconverter.Lap;
import com.dortezo.fitgpxconverter.Waypoint;

public class DefaultFITListener implements FITParser.FITListener {

	private int lapCt = 0;
	private GPXWriter gpxWriter;
	private Waypoint lastTrackpoint = null;	

	public DefaultFITListener(GPXWriter gpxWriter) {
		this.gpxWriter = gpxWriter;
	}
	
	@Override
	public void onLap(Lap lap) {
		Waypoint lapPoint = new Waypoint();
		// The counter advances before the position checks, so a lap dropped for lack of any
		// position still uses up its number.
		String lapName = String.format("LAP%03d", ++lapCt);
		lapPoint.setShortname(lapName);
		if (lap.getHasEndLat()) {
			lapPoint.setLat(lap.getEndLat());
		} else if (lastTrackpoint != null) {
			lapPoint.setLat(lastTrackpoint.getLat());
		} else {
			return;
		}
		if (lap.getHasEndLon()) {
			lapPoint.setLon(lap.getEndLon());
		} else if (lastTrackpoint != null) {
			lapPoint.setLon(lastTrackpoint.getLon());
		} else {
			return;
		}
		if (lap.getHasStartTime() && lap.getHasElapsedTime()) {
			lapPoint.setTimestamp(lap.getStartTime().plus(lap.getElapsedTime()));
		}
		if (lap.getHasElapsedTime()) {
			lapPoint.setDescription(lapName + " Duration " + lap.getElapsedTime());
		}
		gpxWriter.writeWaypoint(lapPoint);
	}

	@Override
	public void onTrackpoint(Waypoint wp) {
		lastTrackpoint = wp;
		gpxWriter.writeTrackpoint(wp);
	}

}
