/*
 * Carries one point of the GPX output: its position, optional name, description and timestamp, and
 * optional sensor readings. Each sensor reading pairs a value with a flag, so that a reading of 0
 * and a missing reading stay apart. Latitude and longitude have no such flag.
 */
package com.dortezo.fitgpxconverter;

import java.time.OffsetDateTime;

/**
 * A track point or waypoint of the GPX output. Each optional value has a getHasX flag that its
 * setter raises.
 */
public class Waypoint {

	/**
	 * No presence flag: a point whose position was never set reads as 0.0, 0.0.
	 */
	private double lat;
	private double lon;
	/**
	 * The shortname, description and timestamp start as null and have no flag, so null is their
	 * only sign of absence.
	 */
	private String shortname;
	private String description;
	private OffsetDateTime timestamp;
	/**
	 * Unlike the sensor flags below, this one is set to a given value, so it can be lowered again.
	 */
	private boolean isNewTrkseg;
	/**
	 * Each flag is raised only by its setter and nothing clears it, so a reused Waypoint keeps
	 * reporting earlier readings as present.
	 */
	private boolean hasAltitude, hasSpeed, hasHeartrate, hasCadence, hasPower, hasTemperature;
	private double altitude;
	private float speed;
	private short heartrate, cadence, temperature;
	private int power;

	public double getLat() { return lat; }
	public void setLat(double lat) { this.lat = lat; }

	public double getLon() { return lon; }
	public void setLon(double lon) { this.lon = lon; }

	public String getShortname() { return shortname; }
	public void setShortname(String shortname) { this.shortname = shortname; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	public OffsetDateTime getTimestamp() { return timestamp; }
	public void setTimestamp(OffsetDateTime timestamp) { this.timestamp = timestamp; }

	public boolean getIsNewTrkseg() { return isNewTrkseg; }
	public void setIsNewTrkseg(boolean isNewTrkseg) { this.isNewTrkseg = isNewTrkseg; }

	public boolean getHasAltitude() { return hasAltitude; }
	public double getAltitude() { return altitude; }
	public void setAltitude(double altitude) { this.altitude = altitude; hasAltitude = true; }

	public boolean getHasSpeed() { return hasSpeed; }
	public float getSpeed() { return speed; }
	public void setSpeed(float speed) { this.speed = speed; hasSpeed = true; }

	public boolean getHasHeartrate() { return hasHeartrate; }
	public short getHeartrate() { return heartrate; }
	public void setHeartrate(short heartrate) { this.heartrate = heartrate; hasHeartrate = true; }

	public boolean getHasCadence() { return hasCadence; }
	public short getCadence() { return cadence; }
	public void setCadence(short cadence) { this.cadence = cadence; hasCadence = true; }

	public boolean getHasPower() { return hasPower; }
	public int getPower() { return power; }
	public void setPower(int power) { this.power = power; hasPower = true; }

	public boolean getHasTemperature() { return hasTemperature; }
	public short getTemperature() { return temperature; }
	public void setTemperature(short temperature) { this.temperature = temperature; hasTemperature = true; }
}
