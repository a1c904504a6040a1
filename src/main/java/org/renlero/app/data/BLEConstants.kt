/*
 * Holds shared Bluetooth LE identifiers: one service UUID, characteristics for device ID, vCard
 * data, transfer control and data length, and a separate upload data/control pair. It also defines
 * the control command bytes, the standard descriptor UUID used to enable notifications, scan and
 * connection timeouts, and random session IDs.
 */
package org.renlero.app.data

import java.util.UUID

object BLEConstants {
    // Service UUID
    val SERVICE_UUID: UUID = UUID.fromString("0000C001-B5A3-F393-E0A9-E50E24DCCA9E")
    
    // Characteristic UUIDs
    val DEVICE_ID_UUID: UUID = UUID.fromString("0000C002-B5A3-F393-E0A9-E50E24DCCA9E")
    val VCARD_DATA_UUID: UUID = UUID.fromString("0000C003-B5A3-F393-E0A9-E50E24DCCA9E")
    val TRANSFER_CONTROL_UUID: UUID = UUID.fromString("0000C004-B5A3-F393-E0A9-E50E24DCCA9E")
    val DATA_LENGTH_UUID: UUID = UUID.fromString("0000C005-B5A3-F393-E0A9-E50E24DCCA9E")
    
    // Upload channel
    val UPLOAD_DATA_UUID: UUID = UUID.fromString("0000C007-B5A3-F393-E0A9-E50E24DCCA9E")
    val UPLOAD_CONTROL_UUID: UUID = UUID.fromString("0000C008-B5A3-F393-E0A9-E50E24DCCA9E")
    
    // Control commands
    const val CMD_START: Byte = 0x01
    const val CMD_COMPLETE: Byte = 0x02
    const val CMD_CANCEL: Byte = 0x03
    
    // Client Characteristic Configuration Descriptor
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    
    // Timeouts
    const val SCAN_TIMEOUT_MS = 10_000L
    const val CONNECTION_TIMEOUT_MS = 15_000L
    
    fun generateSessionId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        // Each of the SESSION_ID_LENGTH characters is drawn independently from 62 letters and
        // digits, so repeated IDs are possible.
        return (1..SESSION_ID_LENGTH).map { chars.random() }.joinToString("")
    }
    
    /**
     * As a const, this is inlined at compile time, so declaring it after its use is fine.
     */
    const val SESSION_ID_LENGTH = 8
}
