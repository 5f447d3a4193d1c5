/*
 * Gathers the numeric codes used to read and write FIT data: base type codes, header lengths,
 * message numbers, field numbers, event and course-point values, the local ids used when writing,
 * and a map from direction words to course-point types. Every member is static, so the class
 * serves only as a namespace. Many field numbers repeat; for example, seven constants equal 4. A
 * number therefore cannot be turned back into a single name, and the constant to use depends on
 * the message being handled.
 */
package com.dortezo.fitgpxconverter.util;

import java.util.HashMap;
import java.util.Map;

public class FITConstants {

	public static final int kTypeEnum = 0;
	public static final int kTypeString = 7;
	public static final int kTypeUint8 = 2;
	public static final int kTypeUint16 = 132;
	public static final int kTypeSint32 = 133;
	public static final int kTypeUint32 = 134;
	
	/**
	 * The 14-byte lengths include two more bytes than the 12-byte write length, which carries no
	 * header CRC.
	 */
	public static final int kReadHeaderCrcLen = 14;
	public static final int kWriteHeaderCrcLen = 14;
	public static final int kWriteHeaderLen = 12; // no CRC
	
	/**
	 * kIdFileId and kIdDeviceSettings both hold 0, so the message number alone cannot tell them
	 * apart.
	 */
	public static final int kIdFileId = 0;
	public static final int kIdDeviceSettings = 0;
	public static final int kIdLap = 19;
	public static final int kIdRecord = 20;
	public static final int kIdEvent = 21;
	public static final int kIdCourse = 31;
	public static final int kIdCoursePoint = 32;

	public static final int kFieldType = 0;
	public static final int kFieldManufacturer = 1;
	public static final int kFieldProduct = 2;
	public static final int kFieldStartTime = 2;
	public static final int kFieldTimeCreated = 4;

	public static final int kFieldSport = 4;
	public static final int kFieldStartLatitude = 3;
	public static final int kFieldStartLongitude = 4;
	
	public static final int kFieldTimestamp = 253;
	public static final int kFieldMessageIndex = 254;
	public static final int kFieldCPTimeStamp = 1;
	public static final int kFieldCPPositionLat = 2;
	public static final int kFieldCPPositionLong = 3;
	public static final int kFieldCPDistance = 4;
	public static final int kFieldCPType = 5;
	public static final int kFieldCPName = 6;

	public static final int kFieldLatitude = 0;
	public static final int kFieldLongitude = 1;
	public static final int kFieldAltitude = 2;
	public static final int kFieldHeartRate = 3;
	public static final int kFieldCadence = 4;
	public static final int kFieldDistance = 5;
	public static final int kFieldSpeed = 6;
	public static final int kFieldPower = 7;
	public static final int kFieldGlobalUtcOffset = 4;
	
	public static final int kFieldAvgSpeed = 13;
	public static final int kFieldMaxSpeed = 14;
	public static final int kFieldTemperature = 13;
	public static final int kFieldTotalTimerTime = 8;
	public static final int kFieldTotalDistance = 9;
	
	public static final int kFieldEvent = 0;
	public static final int kFieldEventType = 1;
	public static final int kFieldEventGroup = 4;

	public static final int kFieldEnhancedAltitude = 78;
	public static final int kFieldEnhancedSpeed = 73;
	
	public static final int kFieldName = 5;	
	public static final int kFieldInvalid = 255;
	
	public static final int kFieldElapsedTime = 7;
	public static final int kFieldEndLatitude = 5;
	public static final int kFieldEndLongitude = 6;
	
	public static final int kEventTypeStart = 0;
	public static final int kEventTypeStopDisableAll = 9;
	
	/**
	 * kEventTimer and kEnumEventTimer hold the same value under two names, as do kEventTypeStart
	 * and kEnumEventTypeStart.
	 */
	public static final int kEventTimer = 0;
	public static final int kEnumEventTimer = 0;
	public static final int kEnumEventTypeStart = 0;
	
	public static final int kCoursePointTypeGeneric = 0;
	public static final int kCoursePointTypeLeft = 6;
	public static final int kCoursePointTypeRight = 7;
	
	/**
	 * Keys are lowercase words in several languages, and HashMap lookup is exact, so "Left" finds
	 * nothing until it is lowercased, and a word that is not listed gives null. The map is public
	 * and not final, so any code can change it.
	 */
	public static Map<String, Integer> kCoursePointTypeMapping = new HashMap<String, Integer>();

	static {
		kCoursePointTypeMapping.put("left", kCoursePointTypeLeft);
		kCoursePointTypeMapping.put("links", kCoursePointTypeLeft);
		kCoursePointTypeMapping.put("gauche", kCoursePointTypeLeft);
		kCoursePointTypeMapping.put("izquierda", kCoursePointTypeLeft);
		kCoursePointTypeMapping.put("sinistra", kCoursePointTypeLeft);
		kCoursePointTypeMapping.put("right", kCoursePointTypeRight);
		kCoursePointTypeMapping.put("rechts", kCoursePointTypeRight);
		kCoursePointTypeMapping.put("droit", kCoursePointTypeRight);
		kCoursePointTypeMapping.put("derecha", kCoursePointTypeRight);
		kCoursePointTypeMapping.put("destro", kCoursePointTypeRight);
	}

	
	/**
	 * The six ids 0 through 5 are all different, so each kind of written message has its own local
	 * id.
	 */
	public static final int kWriteLocalIdFileId = 0; // Arbitrary numbers for
														// local id's
	public static final int kWriteLocalIdCourse = 1;
	public static final int kWriteLocalIdLap = 2;
	public static final int kWriteLocalIdEvent = 3;
	public static final int kWriteLocalIdCoursePoint = 4;
	public static final int kWriteLocalIdRecord = 5;
	
	public static final int kFileCourse = 6;

	// Assume avg speed 10 km/h, in m/s
	public static final double kSynthSpeed = 2.7777777777777777;

}
