/*
 * Runs the device as a BLE GATT peripheral that serves a byte payload to a central and accepts one
 * back. start stores the session ID and payload, then opens a GATT server and registers one
 * service. The asynchronous onServiceAdded callback is what begins advertising. A central reads
 * the ID and the length, then writes START; sendChunks then streams the payload as notifications
 * on an IO coroutine, waiting on a conflated channel that onNotificationSent feeds, and ends with
 * COMPLETE. Uploads arrive as writes that build up in uploadBuffer until a COMPLETE on upload
 * control passes the bytes to onContactReceived.
 */
package org.renlero.app.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import android.util.Log

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Peripheral role: advertises as a BLE GATT server.
 * Responds to START/CANCEL and sends notifications one at a time, waiting for each to be delivered.
 */
class BLEPeripheralManager(private val context: Context) {

    companion object {
        private const val TAG = "BLEPeripheral"
    }

    /**
     * This is null when the system service is missing, and every later use goes through a safe
     * call, so such a device simply never opens a server.
     */
    private val bluetoothManager: BluetoothManager? =
        context.getSystemService(BluetoothManager::class.java)
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
    /**
     * Kept so that stopAdvertising stops the same advertiser that was started, using the same
     * callback.
     */
    private var advertiser: BluetoothLeAdvertiser? = null
    private var gattServer: BluetoothGattServer? = null

    /**
     * These are assigned only in setupGattServer, so reading them before start has built the
     * service would throw UninitializedPropertyAccessException.
     */
    private lateinit var deviceIdChar: BluetoothGattCharacteristic
    private lateinit var dataLengthChar: BluetoothGattCharacteristic
    private lateinit var vCardDataChar: BluetoothGattCharacteristic
    private lateinit var transferControlChar: BluetoothGattCharacteristic
    private lateinit var uploadDataChar: BluetoothGattCharacteristic
    private lateinit var uploadControlChar: BluetoothGattCharacteristic

    /**
     * Stays empty until start is called; an empty payload reads back as length 0 and makes a
     * transfer send only COMPLETE.
     */
    private var vCardData: ByteArray = ByteArray(0)
    private var sessionId: String = ""
    /**
     * Set true only by advertiseCallback.onStartSuccess, so stopAdvertising skips advertisements
     * that never actually started.
     */
    private var isAdvertising = false
    /**
     * 23 is the default ATT MTU; a notification spends 3 bytes of it on its header, which leaves
     * 20 bytes of payload.
     */
    private var negotiatedMtu: Int = 23

    // Channel bridges the notification callback thread -> coroutine
    private val notificationSent = Channel<Int>(capacity = Channel.CONFLATED)
    // Scope for the chunk-sending coroutine
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * sendDevice records which device the running transfer targets, so a disconnect cancels the
     * job only when that same device drops.
     */
    private var sendJob: Job? = null
    private var sendDevice: BluetoothDevice? = null

    // Upload buffer for receiving vCard from central
    private val uploadBuffer = ByteArrayOutputStream()

    /**
     * Invoked with the whole upload, on the thread that delivers the GATT write callback, not on
     * the main thread.
     */
    var onContactReceived: ((ByteArray) -> Unit)? = null

    /**
     * Both conditions must hold: the adapter has to be enabled and the device has to support LE
     * advertising.
     */
    fun isAvailable(): Boolean =
        bluetoothAdapter?.isEnabled == true && bluetoothAdapter.bluetoothLeAdvertiser != null

    /**
     * Returns without error when BLE is unavailable; on success advertising is not started here
     * but later, in onServiceAdded.
     */
    fun start(sessionId: String, vCardBytes: ByteArray) {
        if (!isAvailable()) {
            Log.w(TAG, "BLE not available")
            return
        }
        this.sessionId = sessionId
        this.vCardData = vCardBytes

        setupGattServer()
    }

    /**
     * The job is cancelled but not joined; once gattServer is null, any notify calls it still
     * makes pass through safe calls and do nothing. isAdvertising is cleared even when
     * stopAdvertising skipped the call.
     */
    fun stop() {
        sendJob?.cancel()
        stopAdvertising()
        gattServer?.close()
        gattServer = null
        isAdvertising = false
    }

    @SuppressLint("MissingPermission")
    private fun setupGattServer() {
        // If the server cannot be opened, no service is built, the lateinit characteristics stay
        // unset and advertising never starts.
        val server = bluetoothManager?.openGattServer(context, gattCallback) ?: return
        gattServer = server

        val service = BluetoothGattService(
            BLEConstants.SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY
        )

        // Device ID characteristic
        deviceIdChar = BluetoothGattCharacteristic(
            BLEConstants.DEVICE_ID_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        service.addCharacteristic(deviceIdChar)

        // Data length characteristic
        dataLengthChar = BluetoothGattCharacteristic(
            BLEConstants.DATA_LENGTH_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        service.addCharacteristic(dataLengthChar)

        // vCard data (notify)
        vCardDataChar = BluetoothGattCharacteristic(
            BLEConstants.VCARD_DATA_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        // The CCCD lets the central subscribe to notifications; writes to it are only logged in
        // onDescriptorWriteRequest.
        val cccd = BluetoothGattDescriptor(
            BLEConstants.CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
        )
        vCardDataChar.addDescriptor(cccd)
        service.addCharacteristic(vCardDataChar)

        // Transfer control characteristic (notify/write) — START and CANCEL in, COMPLETE out
        transferControlChar = BluetoothGattCharacteristic(
            BLEConstants.TRANSFER_CONTROL_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val controlCccd = BluetoothGattDescriptor(
            BLEConstants.CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
        )
        transferControlChar.addDescriptor(controlCccd)
        service.addCharacteristic(transferControlChar)

        // Upload data characteristic (write by central)
        uploadDataChar = BluetoothGattCharacteristic(
            BLEConstants.UPLOAD_DATA_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        service.addCharacteristic(uploadDataChar)

        // Upload control characteristic (write by central)
        uploadControlChar = BluetoothGattCharacteristic(
            BLEConstants.UPLOAD_CONTROL_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        service.addCharacteristic(uploadControlChar)

        // Registration completes asynchronously, and gattCallback.onServiceAdded reports the
        // result.
        server.addService(service)
    }

    @SuppressLint("MissingPermission")
    private fun startAdvertising() {
        val adv = bluetoothAdapter?.bluetoothLeAdvertiser ?: return
        advertiser = adv

        // Low-latency and connectable, with timeout 0, so the advertisement runs until
        // stopAdvertising is called.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTimeout(0) // advertise indefinitely
            .build()

        // Only the service UUID is advertised, so centrals can filter scans by it; the device name
        // is left out of both the advertising packet and the scan response.
        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(BLEConstants.SERVICE_UUID))
            .setIncludeDeviceName(false)
            .build()

        val scanResponse = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .build()

        adv.startAdvertising(settings, data, scanResponse, advertiseCallback)
    }

    @SuppressLint("MissingPermission")
    private fun stopAdvertising() {
        if (isAdvertising) {
            advertiser?.stopAdvertising(advertiseCallback)
            isAdvertising = false
        }
    }

    /** Called when central sends START via transfer control. */
    @SuppressLint("MissingPermission")
    private fun sendChunks(device: BluetoothDevice) {
        // A new START replaces a transfer still running, so two never share the channel.
        val previous = sendJob
        // Set before the launch, so a disconnect that arrives while the old job is still being
        // joined already matches the new device.
        sendDevice = device
        sendJob = scope.launch {
            // Waiting for the previous coroutine to end keeps two senders from consuming each
            // other's onNotificationSent signals.
            previous?.cancelAndJoin()
            // Drops a sent callback left from an earlier transfer, such as the one for COMPLETE.
            notificationSent.tryReceive()
            // For example, an MTU of 185 gives 182-byte chunks, so a 500-byte payload goes out as
            // 182, 182 and 136 bytes; the floor of 20 also covers an MTU smaller than 23.
            val chunkSize = (negotiatedMtu - 3).coerceAtLeast(20)
            var offset = 0
            Log.d(TAG, "Sending ${vCardData.size} bytes in chunks of $chunkSize")

            // offset advances only after a confirmed send, so the loop ends exactly when every
            // byte has gone out.
            while (offset < vCardData.size) {
                val end = min(offset + chunkSize, vCardData.size)
                val chunk = vCardData.copyOfRange(offset, end)

                // From API 33 the overload takes the value directly and returns a status code;
                // older releases set the value on the characteristic and return a Boolean.
                val sent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gattServer?.notifyCharacteristicChanged(
                        device, vCardDataChar, false, chunk
                    ) == BluetoothStatusCodes.SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    vCardDataChar.setValue(chunk)
                    @Suppress("DEPRECATION")
                    gattServer?.notifyCharacteristicChanged(device, vCardDataChar, false) == true
                }

                if (sent) {
                    // Wait until the onNotificationSent callback fires
                    notificationSent.receive()
                    offset = end
                } else {
                    // A refused chunk is sent again after a short pause, so none is skipped.
                    delay(10)
                }
            }

            // Send COMPLETE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gattServer?.notifyCharacteristicChanged(
                    device, transferControlChar, false,
                    byteArrayOf(BLEConstants.CMD_COMPLETE)
                )
            } else {
                @Suppress("DEPRECATION")
                transferControlChar.setValue(byteArrayOf(BLEConstants.CMD_COMPLETE))
                @Suppress("DEPRECATION")
                gattServer?.notifyCharacteristicChanged(device, transferControlChar, false)
            }
            Log.d(TAG, "Transfer complete — stopping advertising")
            // Called on the IO thread, so it touches isAdvertising at the same time as binder
            // callbacks can.
            stopAdvertising()
        }
    }

    /**
     * One instance is reused because stopAdvertising identifies the advertisement by its callback.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            isAdvertising = true
            Log.d(TAG, "Advertising started: session=$sessionId")
        }

        override fun onStartFailure(errorCode: Int) {
            isAdvertising = false
            Log.e(TAG, "Advertising failed: $errorCode")
        }
    }

    /** Handles GATT server requests from the central. */
    private val gattCallback = object : BluetoothGattServerCallback() {
        @SuppressLint("MissingPermission")
        override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
            // Advertising waits for successful registration, so any central that connects finds
            // the service already present.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "GATT service registered — starting advertising")
                startAdvertising()
            } else {
                Log.e(TAG, "Failed to register GATT service: $status")
            }
        }

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            Log.d(TAG, "Connection state: $newState for ${device.address}")
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Resets to the default on each new connection, so an MTU negotiated on an earlier
                // link is not reused.
                negotiatedMtu = 23
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A transfer or upload cut off by the disconnect is dropped.
                if (device == sendDevice) sendJob?.cancel()
                uploadBuffer.reset()
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            // Read only when sendChunks starts, so a change during a transfer affects the next
            // transfer, not the current one.
            negotiatedMtu = mtu
            Log.d(TAG, "MTU changed to $mtu")
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic
        ) {
            // The ID read honours offset for long reads: a 40-byte ID read at offset 22 returns
            // bytes 22 to 39, and an offset past the end is clamped so an empty array comes back.
            when (characteristic.uuid) {
                BLEConstants.DEVICE_ID_UUID -> {
                    val data = sessionId.toByteArray()
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                        data.copyOfRange(offset.coerceAtMost(data.size), data.size))
                }
                BLEConstants.DATA_LENGTH_UUID -> {
                    // The length is 4 bytes, little-endian, so 300 is sent as 2C 01 00 00; offset
                    // is ignored, and the full value is always sent.
                    val data = ByteBuffer.allocate(4)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(vCardData.size).array()
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, data)
                }
                else -> {
                    // Reads of any other characteristic, including the notify-only ones, are
                    // refused.
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            when (characteristic.uuid) {
                BLEConstants.TRANSFER_CONTROL_UUID -> {
                    when {
                        // The write is acknowledged before sendChunks launches, so the central
                        // gets its write response before the first data notification.
                        value.isNotEmpty() && value[0] == BLEConstants.CMD_START -> {
                            Log.d(TAG, "START received, beginning transfer")
                            if (responseNeeded) {
                                gattServer?.sendResponse(device, requestId,
                                    BluetoothGatt.GATT_SUCCESS, 0, null)
                            }
                            sendChunks(device)
                            return
                        }
                        // CANCEL is only logged and does not touch sendJob; it falls through to
                        // the shared success response at the end.
                        value.isNotEmpty() && value[0] == BLEConstants.CMD_CANCEL -> {
                            Log.d(TAG, "CANCEL received")
                        }
                    }
                }
                BLEConstants.UPLOAD_DATA_UUID -> {
                    // Chunks are appended in arrival order; offset and preparedWrite are ignored.
                    // The buffer is cleared on COMPLETE or on any disconnect.
                    uploadBuffer.write(value)
                    if (responseNeeded) {
                        gattServer?.sendResponse(device, requestId,
                            BluetoothGatt.GATT_SUCCESS, 0, null)
                    }
                    return
                }
                BLEConstants.UPLOAD_CONTROL_UUID -> {
                    // The buffer is copied and reset before the callback runs, so writes the
                    // callback triggers start a fresh upload. A COMPLETE with an empty buffer
                    // delivers an empty array.
                    if (value.isNotEmpty() && value[0] == BLEConstants.CMD_COMPLETE) {
                        val completeData = uploadBuffer.toByteArray()
                        Log.d(TAG, "Upload complete: ${completeData.size} bytes")
                        uploadBuffer.reset()
                        onContactReceived?.invoke(completeData)
                    }
                    if (responseNeeded) {
                        gattServer?.sendResponse(device, requestId,
                            BluetoothGatt.GATT_SUCCESS, 0, null)
                    }
                    return
                }
            }
            // Reached by CANCEL, by other transfer-control bytes and by writes to unknown
            // characteristics, and each of them is acknowledged as successful.
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            descriptor: BluetoothGattDescriptor
        ) {
            // Every CCCD read reports notifications as enabled, whatever was last written; reads
            // of other descriptors get no response at all.
            if (descriptor.uuid == BLEConstants.CCCD_UUID) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            if (descriptor.uuid == BLEConstants.CCCD_UUID) {
                // The enabled flag is only logged and is not stored, so notifications are sent
                // whether or not the central subscribed.
                val enabled = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                Log.d(TAG, "CCCD written — notifications ${if (enabled) "enabled" else "disabled"}")
            }
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            // trySend never suspends the callback thread; with a conflated channel, a newer status
            // overwrites one that sendChunks has not yet received.
            notificationSent.trySend(status)
        }
    }
}
