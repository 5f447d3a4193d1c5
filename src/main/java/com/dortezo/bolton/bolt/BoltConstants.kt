package com.dortezo.bolton.bolt

import java.nio.ByteOrder
import java.util.UUID

//bolt constants
val FILE_LIST_FORMAT_DIR = 0.toByte() // directory format code
val BOLT_ENCODING = Charsets.UTF_8
/**
 * Multi-byte values in messages are read and written little endian.
 */
val BOLT_ENDIAN = ByteOrder.LITTLE_ENDIAN
val BOLT_SEP = "/"
val CONFIG_UUID = UUID.fromString("a026e019-0a7d-4ab3-97fa-f1500f9feb8b")
val FILE_UUID = UUID.fromString("a026e036-0a7d-4ab3-97fa-f1500f9feb8b")
val KEEP_ALIVE_UUID = UUID.fromString("a026e01c-0a7d-4ab3-97fa-f1500f9feb8b")
/**
 * The standard Bluetooth client characteristic configuration descriptor; writing to it turns on
 * notifications for a characteristic.
 */
val CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
val BOLT_SERVICE_UUID = UUID.fromString("a026ee06-0a7d-4ab3-97fa-f1500f9feb8b")
/**
 * The keep-alive message is a single zero byte.
 */
val KEEP_ALIVE_MSG = byteArrayOfInts(0)
//bolt command constants

val CMD_FILE_LIST_BODY = 0x01 // file list body bytes
/**
 * Command codes are matched as exact byte values, so each one must stay unique.
 */
val CMD_FILE_LIST_END = 0x02 // file list body end
val CMD_FILE_LIST_RES_BODY = 0x04 // file list response body bytes
val CMD_FILE_LIST_RES_END = 0x05 // file list response body end
val CMD_FILE_NAME_BODY = 0x06 // file name bytes packets
val CMD_FILE_NAME_END = 0x07 // file name end packet
val CMD_FILE_INFO = 0x08 // file info packet
val CMD_FILE_DONE = 0x09 // file done packet
val CMD_FILE_BODY = 0x0A // file content body bytes
val CMD_FILE_END = 0x0B // file end packet
val CMD_FILE_RESPONSE = 0x0C // file response
val CMD_START_ROUTE_BODY = 0x0D // start route body bytes
val CMD_START_ROUTE_END = 0x0E // start route end packet
val CMD_START_ROUTE_RES = 0x0F // start route response
val CMD_LOAD_PLAN_BODY = 0x11 // load plan body bytes
val CMD_LOAD_PLAN_END = 0x12 // load plan end packet
val CMD_LOAD_PLAN_RES = 0x13 // load plan response

val FILE_ACTION_GET = 0x03 // get file
val FILE_ACTION_DEL = 0x04 // delete file

val FILE_LIST_FORMAT_FILE = 0x01.toByte() // file format code
val FILE_LIST_FORMAT_CHECK = 0x03.toByte() // check in format code

/**
 * File contents are moved in chunks of 4096 bytes.
 */
val FILE_CHUNK_SIZE = 4096

val BOLT_ALLOWED_MSG_BYTES: Int = 17
val FILE_LISTING_ALL_CHECK = 0x03

// plan directories and their directory codes
val PLAYABLE_PLANS_DIR_CODE: Map<String, Byte> = mapOf(
    FileListingType.INTERNAL_PLANS.baseDirectory + "0/" to 0.toByte(),
    FileListingType.INTERNAL_PLANS.baseDirectory + "1/" to 1.toByte(),
    FileListingType.INTERNAL_PLANS.baseDirectory + "2/" to 2.toByte(),
    FileListingType.INTERNAL_PLANS.baseDirectory + "3/" to 3.toByte(),
    FileListingType.INTERNAL_PLANS.baseDirectory + "4/" to 4.toByte(),
    FileListingType.INTERNAL_PLANS.baseDirectory + "5/" to 5.toByte(),
    FileListingType.INTERNAL_PLANS.baseDirectory + "6/" to 6.toByte(),
    FileListingType.INTERNAL_PLANS.baseDirectory + "7/" to 7.toByte(),
)

val PLAN_FILE_EXT = ".plan"

// route directories and their source codes
val PLAYABLE_ROUTES_DIR_CODE: Map<String, Short> = mapOf(
    FileListingType.INTERNAL_ROUTES.baseDirectory + "EXT_FOLDER/" to 1004.toShort(),
    FileListingType.INTERNAL_ROUTES.baseDirectory + "BBS-COURSE/" to 1003.toShort(),
    FileListingType.INTERNAL_ROUTES.baseDirectory + "BBS-RACE/" to 1002.toShort(),
    FileListingType.INTERNAL_ROUTES.baseDirectory + "KOMOOT/" to 18.toShort(),
    FileListingType.INTERNAL_ROUTES.baseDirectory + "MTBPROJECT/" to 33.toShort(),
    FileListingType.INTERNAL_ROUTES.baseDirectory + "RIDEWITHGPS/" to 11.toShort(),
    FileListingType.INTERNAL_ROUTES.baseDirectory + "SINGLETRACKS/" to 32.toShort(),
    FileListingType.INTERNAL_ROUTES.baseDirectory + "STRAVA/" to 8.toShort(),
    FileListingType.INTERNAL_ROUTES.baseDirectory + "WAHOO/" to 10.toShort(),
    FileListingType.INTERNAL_ROUTES.baseDirectory + "ASSET/" to 1001.toShort(),
)

val START_ROUTE_FORWARD = 0x01

val START_ROUTE_BACKWARD = 0x02
