package com.dortezo.fitgpxconverter;

import java.time.Duration;
import java.time.OffsetDateTime;

/**
 * A lap message of a FIT file. Each optional value has a getHasX flag that its setter raises.
 */
public class Lap {

	private double startLat, startLon, endLat, endLon;
	private boolean hasStartLat, hasStartLon, hasEndLat, hasEndLon;
	private OffsetDateTime startTime;
	private Duration elapsedTime;
	private long totalDistance;
	private boolean hasTotalDistance;

	public void setStartLat(double startLat) { this.startLat = startLat; hasStartLat = true; }
	public void setStartLon(double startLon) { this.startLon = startLon; hasStartLon = true; }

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

	public void setTotalDistance(long totalDistance) { this.totalDistance = totalDistance; hasTotalDistance = true; }
}
