/*
 * Holds the values read from one lap of a FIT file. The end coordinates use explicit flags, since
 * a double cannot be null, while the start time and elapsed time count as present whenever their
 * reference is non-null. Start coordinates and total distance can only be set here.
 */
package com.dortezo.fitgpxconverter;

import java.time.Duration;
import java.time.OffsetDateTime;

/**
 * A lap message of a FIT file. Each optional value that is read has a getHasX flag.
 */
public class Lap {

	private double startLat, startLon, endLat, endLon;
	/**
	 * Raised by setEndLat and setEndLon and never lowered, so a value of 0 that was set on purpose
	 * still reads as present.
	 */
	private boolean hasEndLat, hasEndLon;
	private OffsetDateTime startTime;
	private Duration elapsedTime;
	private long totalDistance;

	public void setStartLat(double startLat) { this.startLat = startLat; }
	public void setStartLon(double startLon) { this.startLon = startLon; }

	public boolean getHasEndLat() { return hasEndLat; }
	public double getEndLat() { return endLat; }
	public void setEndLat(double endLat) { this.endLat = endLat; hasEndLat = true; }

	public boolean getHasEndLon() { return hasEndLon; }
	public double getEndLon() { return endLon; }
	public void setEndLon(double endLon) { this.endLon = endLon; hasEndLon = true; }

	public boolean getHasStartTime() { return startTime != null; }
	public OffsetDateTime getStartTime() { return startTime; }
	public void setStartTime(OffsetDateTime startTime) { this.startTime = startTime; }

	public boolean getHasElapsedTime() { return elapsedTime != null; }
	public Duration getElapsedTime() { return elapsedTime; }
	public void setElapsedTime(Duration elapsedTime) { this.elapsedTime = elapsedTime; }

	public void setTotalDistance(long totalDistance) { this.totalDistance = totalDistance; }
}
