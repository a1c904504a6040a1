package org.renlero.app.data

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Central side of the contact exchange. The steps run in a fixed chain: scan, connect, MTU,
 * service discovery, device ID read, length read, two notification subscriptions, START write,
 * notifications, then an optional upload over the same connection.
 */
@Suppress("DEPRECATION")
class BLECentralManager(private val context: Context) {

    companion object {
        private const val TAG = "BLECentral"
    }

    private val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

    /**
     * The connection currently owned by this manager. stopScan and the success and failure paths
     * close it and clear it, and uploadVCard reuses it.
     */
    private var currentGatt: BluetoothGatt? = null
    private var isScanning = false
    private var targetSessionId = ""
    private var onDataReceived: ((ByteArray) -> Unit)? = null
    private var onProgress: ((Float) -> Unit)? = null
    private var onFailed: (() -> Unit)? = null

    private val dataBuffer = ByteArrayOutputStream()
    private var expectedLength = 0
    /**
     * 23 is the default BLE ATT MTU. It is used until onMtuChanged reports the negotiated value.
     */
    private var negotiatedMtu = 23
    private val mainHandler = Handler(Looper.getMainLooper())
    private var transferStarted = false  // True after START written; onFailed not called during transfer
    private var chunkCount = 0

    /**
     * Must be true before the COMPLETE notification arrives. Otherwise the link is closed and
     * uploadVCard fails at once because currentGatt is null.
     */
    var keepConnectionForUpload = false

    fun isAvailable(): Boolean = bluetoothAdapter?.isEnabled == true

    fun startScan(
        sessionId: String,
        onData: (ByteArray) -> Unit,
        onFail: () -> Unit,
        onDownloadProgress: ((Float) -> Unit)? = null
    ) {
        if (!isAvailable()) {
            Log.w(TAG, "BLE not available")
            onFail()
            return
        }

        targetSessionId = sessionId
        onDataReceived = onData
        onProgress = onDownloadProgress
        onFailed = onFail
        // Resets per-session receive state, so a repeated startScan does not mix bytes from an
        // earlier transfer.
        dataBuffer.reset()
        expectedLength = 0
        transferStarted = false
        chunkCount = 0

        val scanner = bluetoothAdapter?.bluetoothLeScanner ?: run {
            onFail()
            return
        }

        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(BLEConstants.SERVICE_UUID))
            .build()

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        scanner.startScan(listOf(filter), settings, scanCallback)
        isScanning = true
        Log.d(TAG, "Scanning for session: $sessionId")

        // Fails after 10 s only while still scanning and before START. Once a peripheral is found,
        // isScanning is false and this does nothing.
        mainHandler.postDelayed({
            if (isScanning && !transferStarted) {
                stopScan()
                onFailed?.invoke()
            }
        }, BLEConstants.SCAN_TIMEOUT_MS)
    }

    /**
     * Also closes any open connection, unlike stopScanning.
     */
    fun stopScan() {
        if (isScanning) {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            isScanning = false
        }
        currentGatt?.close()
        currentGatt = null
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Drops results delivered after scanning was stopped, so only one connection is opened
            // per scan.
            if (!isScanning) return
            Log.d(TAG, "Found peripheral: ${result.device.address}")
            // stopScanning, not stopScan: stopScan would close currentGatt right before it is
            // reassigned.
            stopScanning()
            currentGatt = result.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scan failed: $errorCode")
            isScanning = false
            onFailed?.invoke()
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "Connected, requesting MTU")
                    // Service discovery waits for onMtuChanged, so the larger MTU is in place
                    // before any data moves.
                    gatt.requestMtu(512)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d(TAG, "Disconnected")
                    if (!transferStarted) {
                        gatt.close()
                        currentGatt = null
                        onFailed?.invoke()
                    }
                    failUpload()
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Stored whatever the status, because the upload chunk size depends on it.
            negotiatedMtu = mtu
            Log.d(TAG, "MTU: $mtu")
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.close()
                onFailed?.invoke()
                return
            }

            val service = gatt.getService(BLEConstants.SERVICE_UUID)
            if (service == null) {
                Log.e(TAG, "Contact Man service not found")
                gatt.close()
                onFailed?.invoke()
                return
            }

            // Read device ID first
            val deviceIdChar = service.getCharacteristic(BLEConstants.DEVICE_ID_UUID)
            if (deviceIdChar != null) {
                gatt.readCharacteristic(deviceIdChar)
            } else {
                gatt.close()
                onFailed?.invoke()
            }
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handleCharRead(gatt, characteristic.uuid, characteristic.value, status)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            handleCharRead(gatt, characteristic.uuid, value, status)
        }

        private fun handleCharRead(gatt: BluetoothGatt, uuid: java.util.UUID, value: ByteArray?, status: Int) {
            // Any failed or empty read aborts the whole session.
            if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
                gatt.close()
                onFailed?.invoke()
                return
            }

            when (uuid) {
                BLEConstants.DEVICE_ID_UUID -> {
                    // Got session ID — verify it matches
                    val receivedId = String(value, Charsets.UTF_8)
                    Log.d(TAG, "Device ID: $receivedId (target: $targetSessionId)")

                    // A different session's peripheral is dropped and scanning restarts with the
                    // same callbacks and buffer.
                    if (receivedId != targetSessionId) {
                        gatt.close()
                        // Resume scanning
                        resumeScanning()
                        return
                    }

                    // Read data length
                    val service = gatt.getService(BLEConstants.SERVICE_UUID)
                    val lengthChar = service?.getCharacteristic(BLEConstants.DATA_LENGTH_UUID)
                    if (lengthChar != null) {
                        gatt.readCharacteristic(lengthChar)
                    }
                }

                BLEConstants.DATA_LENGTH_UUID -> {
                    // Length is 4 bytes little-endian. For example, bytes 0xE8 0x03 0x00 0x00 give
                    // 1000. A shorter value makes ByteBuffer throw BufferUnderflowException.
                    expectedLength = ByteBuffer.wrap(value)
                        .order(ByteOrder.LITTLE_ENDIAN).int
                    Log.d(TAG, "Expecting $expectedLength bytes")

                    // Subscribe to vCard data and transfer control notifications
                    val service = gatt.getService(BLEConstants.SERVICE_UUID)
                    val vcardChar = service?.getCharacteristic(BLEConstants.VCARD_DATA_UUID)
                    val controlChar = service?.getCharacteristic(BLEConstants.TRANSFER_CONTROL_UUID)

                    if (vcardChar != null && controlChar != null) {
                        // Subscribe to vCard data first
                        gatt.setCharacteristicNotification(vcardChar, true)
                        val cccd = vcardChar.getDescriptor(BLEConstants.CCCD_UUID)
                        if (cccd != null) {
                            // API 33 takes the value as an argument. Older releases read it from
                            // the descriptor object.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                            } else {
                                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                @Suppress("DEPRECATION")
                                gatt.writeDescriptor(cccd)
                            }
                        }
                    }
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val charUuid = descriptor.characteristic?.uuid

            // Second half of the serialized subscription chain started in handleCharRead.
            if (charUuid == BLEConstants.VCARD_DATA_UUID) {
                // vCard notifications enabled → now subscribe to control
                val service = gatt.getService(BLEConstants.SERVICE_UUID)
                val controlChar = service?.getCharacteristic(BLEConstants.TRANSFER_CONTROL_UUID)
                if (controlChar != null) {
                    gatt.setCharacteristicNotification(controlChar, true)
                    val cccd = controlChar.getDescriptor(BLEConstants.CCCD_UUID)
                    if (cccd != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        } else {
                            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            @Suppress("DEPRECATION")
                            gatt.writeDescriptor(cccd)
                        }
                    }
                }
            } else if (charUuid == BLEConstants.TRANSFER_CONTROL_UUID) {
                // Control notifications enabled → send START
                val service = gatt.getService(BLEConstants.SERVICE_UUID)
                val controlChar = service?.getCharacteristic(BLEConstants.TRANSFER_CONTROL_UUID)
                if (controlChar != null) {
                    // Set before the write, so a later disconnect or the scan timeout no longer
                    // calls onFailed. The watchdog below and the control notification decide the
                    // outcome instead.
                    transferStarted = true
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt.writeCharacteristic(controlChar, byteArrayOf(BLEConstants.CMD_START), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    } else {
                        controlChar.value = byteArrayOf(BLEConstants.CMD_START)
                        controlChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        @Suppress("DEPRECATION")
                        gatt.writeCharacteristic(controlChar)
                    }
                    Log.d(TAG, "START sent")

                    // Watchdog: fail if less than 90% of the data arrived within 15s
                    mainHandler.postDelayed({
                        // With expectedLength 1000, fewer than 900 bytes after 15 s counts as a
                        // failure.
                        if (transferStarted && dataBuffer.size() < expectedLength * 0.9) {
                            Log.w(TAG, "Transfer timeout: ${dataBuffer.size()}/$expectedLength bytes, $chunkCount chunks")
                            currentGatt?.close()
                            currentGatt = null
                            onFailed?.invoke()
                        }
                    }, BLEConstants.CONNECTION_TIMEOUT_MS)
                }
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val statusStr = if (status == BluetoothGatt.GATT_SUCCESS) "OK" else "FAIL"
            Log.d(TAG, "Write ${characteristic.uuid}: status=$status ($statusStr)")
            // The next upload chunk is only sent from a successful write callback, so a failed
            // write stops the chain here and fails the upload.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failUpload()
                return
            }

            when (characteristic.uuid) {
                BLEConstants.UPLOAD_DATA_UUID -> {
                    // Chunk accepted, send next
                    sendNextUploadChunk(gatt)
                }
                // A successful control write means COMPLETE was accepted. Callbacks are cleared so
                // they cannot fire twice.
                BLEConstants.UPLOAD_CONTROL_UUID -> {
                    // COMPLETE sent
                    Log.d(TAG, "Upload complete")
                    uploadOnComplete?.invoke()
                    uploadOnComplete = null
                    uploadOnFail = null
                    uploadOnProgress = null
                }
            }
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            handleNotification(gatt, characteristic.uuid, characteristic.value)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            handleNotification(gatt, characteristic.uuid, value)
        }

        private fun handleNotification(gatt: BluetoothGatt, uuid: java.util.UUID, value: ByteArray?) {
            if (value == null) return
            when (uuid) {
                BLEConstants.VCARD_DATA_UUID -> {
                    // Summed as Long so a large announced length cannot overflow Int. With 1000
                    // expected, 990 buffered plus a 20-byte chunk gives 1010, which aborts the
                    // transfer.
                    if (dataBuffer.size().toLong() + value.size > expectedLength) {
                        Log.w(TAG, "Received more data than announced: ${dataBuffer.size() + value.size}/$expectedLength bytes")
                        transferStarted = false
                        gatt.close()
                        currentGatt = null
                        onFailed?.invoke()
                        return
                    }
                    dataBuffer.write(value)
                    chunkCount++
                    if (chunkCount == 1 || chunkCount % 10 == 0) {
                        Log.d(TAG, "Chunk $chunkCount: +${value.size} bytes, total=${dataBuffer.size()}")
                    }
                    // Guards against division by zero when the announced length is 0.
                    if (expectedLength > 0) {
                        onProgress?.invoke(dataBuffer.size().toFloat() / expectedLength)
                    }
                }
                BLEConstants.TRANSFER_CONTROL_UUID -> {
                    // Only a first byte of COMPLETE ends the transfer. Other control values are
                    // ignored.
                    if (value.isEmpty() || value[0] != BLEConstants.CMD_COMPLETE) return
                    val receivedData = dataBuffer.toByteArray()
                    Log.d(TAG, "Transfer complete: ${receivedData.size} bytes (expected $expectedLength)")
                    if (!keepConnectionForUpload) {
                        gatt.close()
                        currentGatt = null
                    }
                    // Same 90% rule as the watchdog. For example, 950 of 1000 bytes is delivered,
                    // while 899 fails.
                    if (receivedData.size >= expectedLength * 0.9) {
                        onDataReceived?.invoke(receivedData)
                    } else {
                        // Ends the transfer, so the watchdog does not report it a second time.
                        transferStarted = false
                        gatt.close()
                        currentGatt = null
                        onFailed?.invoke()
                    }
                }
            }
        }
    }

    // Upload state
    private var uploadDataChar: BluetoothGattCharacteristic? = null
    private var uploadControlChar: BluetoothGattCharacteristic? = null
    private var uploadOnComplete: (() -> Unit)? = null
    private var uploadOnFail: (() -> Unit)? = null
    private var uploadOnProgress: ((Float) -> Unit)? = null
    private var uploadBytes = ByteArray(0)
    private var uploadOffset = 0

    /**
     * Writes vCardBytes to the upload data characteristic one chunk per acknowledged write, then
     * writes COMPLETE to the upload control characteristic. It requires an open connection
     * kept by keepConnectionForUpload.
     */
    fun uploadVCard(
        vCardBytes: ByteArray,
        onProgress: ((Float) -> Unit)? = null,
        onComplete: () -> Unit,
        onFail: () -> Unit
    ) {
        // There is no connection to reuse, so the upload fails synchronously.
        val gatt = currentGatt ?: run { onFail(); return }
        val service = gatt.getService(BLEConstants.SERVICE_UUID)
        val uploadDataChar = service?.getCharacteristic(BLEConstants.UPLOAD_DATA_UUID)
        val uploadControlChar = service?.getCharacteristic(BLEConstants.UPLOAD_CONTROL_UUID)

        if (uploadDataChar == null || uploadControlChar == null) {
            Log.w(TAG, "Upload characteristics not found (data=${uploadDataChar != null}, control=${uploadControlChar != null})")
            // List discovered characteristics for debugging
            service?.characteristics?.forEach {
                Log.d(TAG, "  Characteristic: ${it.uuid} props=${it.properties}")
            }
            onFail()
            return
        }

        Log.d(TAG, "Starting upload: ${vCardBytes.size} bytes to C007=${uploadDataChar.uuid}, C008=${uploadControlChar.uuid}")
        Log.d(TAG, "Upload data write type: ${uploadDataChar.writeType}, properties: ${uploadDataChar.properties}")
        Log.d(TAG, "Upload control write type: ${uploadControlChar.writeType}, properties: ${uploadControlChar.properties}")
        uploadOnComplete = onComplete
        uploadOnFail = onFail
        uploadOnProgress = onProgress
        uploadBytes = vCardBytes
        // Offset restarts at 0, so a second call resends from the beginning.
        uploadOffset = 0
        this.uploadDataChar = uploadDataChar
        this.uploadControlChar = uploadControlChar

        sendNextUploadChunk(gatt)
    }

    /**
     * Reports a running upload as failed, once; with no upload running it does nothing.
     */
    private fun failUpload() {
        val onFail = uploadOnFail
        uploadOnComplete = null
        uploadOnFail = null
        uploadOnProgress = null
        onFail?.invoke()
    }

    /**
     * Driven by onCharacteristicWrite. Each call queues exactly one write, which respects the
     * single-outstanding-operation rule.
     */
    private fun sendNextUploadChunk(gatt: BluetoothGatt) {
        val dataChar = uploadDataChar ?: return
        val controlChar = uploadControlChar ?: return

        // Also covers empty input: zero bytes go straight to COMPLETE.
        if (uploadOffset >= uploadBytes.size) {
            // All data sent, write COMPLETE
            Log.d(TAG, "Upload data sent, writing COMPLETE")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(controlChar, byteArrayOf(BLEConstants.CMD_COMPLETE), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            } else {
                controlChar.value = byteArrayOf(BLEConstants.CMD_COMPLETE)
                controlChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(controlChar)
            }
            return
        }

        // ATT write payload is MTU minus 3 header bytes. For example, MTU 247 gives 244, and the
        // default 23 gives 20. The value never goes below 20.
        val chunkSize = (negotiatedMtu - 3).coerceAtLeast(20)
        val end = minOf(uploadOffset + chunkSize, uploadBytes.size)
        val chunk = uploadBytes.copyOfRange(uploadOffset, end)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(dataChar, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            dataChar.value = chunk
            dataChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(dataChar)
        }

        uploadOffset = end
        // Reported when the chunk is queued, not when it is acknowledged. For example, 1000 bytes
        // in 244-byte chunks gives 0.244, 0.488, and so on, ending at 1.0.
        uploadOnProgress?.invoke(uploadOffset.toFloat() / uploadBytes.size)
    }

    /**
     * Unlike startScan, this does not reset buffers or callbacks and posts no new timeout.
     */
    private fun resumeScanning() {
        isScanning = true
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(BLEConstants.SERVICE_UUID))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        bluetoothAdapter?.bluetoothLeScanner?.startScan(listOf(filter), settings, scanCallback)
    }

    /**
     * Stops only the scanner and leaves currentGatt open.
     */
    private fun stopScanning() {
        if (isScanning) {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            isScanning = false
        }
    }
}
