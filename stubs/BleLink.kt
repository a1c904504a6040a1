// Stand-in for the Bluetooth LE radio (a device, not rebuilt): custom Robolectric shadows that link
// one in-process BLECentralManager's BluetoothGatt to one BLEPeripheralManager's BluetoothGattServer,
// so two app instances exchange a card in one JVM. Advertising reaches running scans, connectGatt
// connects both ends, and MTU, reads, descriptor writes, writes and notifications pass between the
// two callbacks, each posted to the main looper. Enabled by the host's part (shadows= in
// robolectric.properties; Host.setUp resets the link and switches the adapter on), never by the app.
package org.renlero.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Filter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowBluetoothLeScanner

object BleLink {
    val main get() = Handler(Looper.getMainLooper())
    var server: BluetoothGattServer? = null
    var gatt: BluetoothGatt? = null
    var advertised: AdvertiseData? = null
    /** How many of the next notifications the radio refuses as busy; a test sets it. */
    @Volatile var refuseNotifications = 0
    private var nextRequestId = 1
    private val pending = HashMap<Int, (Int, ByteArray?) -> Unit>()

    private val adapter: BluetoothAdapter
        get() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
    /** How the peripheral sees the central. */
    val centralDevice: BluetoothDevice get() = adapter.getRemoteDevice("02:00:00:00:00:02")
    val serverCallback get() = Shadow.extract<ShadowBluetoothGattServer>(server).gattServerCallback

    fun reset() {
        server = null; gatt = null; advertised = null; refuseNotifications = 0; pending.clear()
    }

    /** The central asks with a fresh requestId; the server's sendResponse for it completes the central's call. */
    fun request(onResponse: (Int, ByteArray?) -> Unit, ask: (Int) -> Unit) {
        val id = nextRequestId++
        pending[id] = onResponse
        main.post { ask(id) }
    }

    fun respond(requestId: Int, status: Int, value: ByteArray?) {
        pending.remove(requestId)?.let { main.post { it(status, value) } }
    }

    fun serverCharacteristic(c: BluetoothGattCharacteristic): BluetoothGattCharacteristic =
        server!!.getService(c.service.uuid).getCharacteristic(c.uuid)

    /** Pushes the current advertisement to every running scan whose filters match it. */
    fun deliverAdvertisement() {
        val data = advertised ?: return
        val peripheral = adapter.getRemoteDevice("02:00:00:00:00:01")
        Shadow.extract<ShadowBluetoothDevice>(peripheral).setGattConnectionInterceptor { g -> connect(g, peripheral) }
        // Flags, then each service UUID as a complete 128-bit list entry, little-endian
        val bytes = ByteArrayOutputStream().apply {
            write(byteArrayOf(2, 0x01, 0x06))
            data.serviceUuids.forEach { u ->
                write(byteArrayOf(17, 0x07))
                write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(u.uuid.leastSignificantBits).putLong(u.uuid.mostSignificantBits).array())
            }
        }.toByteArray()
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        // Each result carries a fixed RSSI of -50 and is delivered once per call, while a real
        // scan reports an advertiser repeatedly with varying signal strength.
        val result = ScanResult(peripheral, record, -50, System.nanoTime())
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).activeScans
            .filter { scan -> scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(result) } }
            .forEach { scan -> main.post { scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) } }
    }

    private fun connect(g: BluetoothGatt, peripheral: BluetoothDevice) {
        gatt = g
        main.post {
            server?.let { Shadow.extract<ShadowBluetoothGattServer>(it).notifyConnection(centralDevice) }
            Shadow.extract<ShadowBluetoothGatt>(g).notifyConnection(peripheral.address)
        }
    }
}

@Implements(BluetoothGattServer::class)
class LinkedGattServerShadow : ShadowBluetoothGattServer() {
    @RealObject lateinit var real: BluetoothGattServer

    @Implementation override fun addService(service: BluetoothGattService): Boolean {
        super.addService(service)
        BleLink.server = real
        // Adding a service always succeeds here, whereas the platform can report failure through
        // the return value or onServiceAdded.
        BleLink.main.post { gattServerCallback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service) }
        return true
    }

    @Implementation override fun sendResponse(device: BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?): Boolean {
        super.sendResponse(device, requestId, status, offset, value)
        BleLink.respond(requestId, status, value)
        return true
    }

    @Implementation(minSdk = 33)
    fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray): Int {
        // A server that is no longer the linked one (stopped, or an earlier test's) reaches no one.
        val g = BleLink.gatt?.takeIf { BleLink.server === real } ?: return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED
        if (BleLink.refuseNotifications > 0) {
            BleLink.refuseNotifications--
            return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY
        }
        BleLink.main.post {
            val link = Shadow.extract<LinkedGattShadow>(g)
            val c = g.getService(characteristic.service.uuid)?.getCharacteristic(characteristic.uuid)
            if (c != null && !link.isClosed && c.uuid in link.subscribed) link.gattCallback.onCharacteristicChanged(g, c, value)
            gattServerCallback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
        }
        return BluetoothStatusCodes.SUCCESS
    }
}

@Implements(BluetoothGatt::class)
class LinkedGattShadow : ShadowBluetoothGatt() {
    @RealObject lateinit var real: BluetoothGatt
    val subscribed = HashSet<UUID>()
    private val central get() = BleLink.centralDevice

    @Implementation override fun requestMtu(mtu: Int): Boolean {
        val agreed = minOf(mtu, 517)
        BleLink.main.post {
            BleLink.serverCallback.onMtuChanged(central, agreed)
            gattCallback.onMtuChanged(real, agreed, BluetoothGatt.GATT_SUCCESS)
        }
        return true
    }

    @Implementation override fun discoverServices(): Boolean {
        BleLink.main.post {
            // The central gets its own copies of the server's services, as over the air
            BleLink.server?.services?.forEach { s ->
                val copy = BluetoothGattService(s.uuid, s.type)
                s.characteristics.forEach { c ->
                    val cc = BluetoothGattCharacteristic(c.uuid, c.properties, c.permissions)
                    c.descriptors.forEach { cc.addDescriptor(BluetoothGattDescriptor(it.uuid, it.permissions)) }
                    copy.addCharacteristic(cc)
                }
                addDiscoverableService(copy)
            }
            super.discoverServices()
        }
        return true
    }

    @Implementation override fun setCharacteristicNotification(c: BluetoothGattCharacteristic, enable: Boolean): Boolean {
        if (enable) subscribed += c.uuid else subscribed -= c.uuid
        return true
    }

    @Implementation override fun readCharacteristic(c: BluetoothGattCharacteristic): Boolean {
        // The server gets one read request at offset 0 whatever the value's length. Over a real
        // link, a value longer than the MTU allows is read in further requests with rising
        // offsets.
        BleLink.request({ status, value -> gattCallback.onCharacteristicRead(real, c, value ?: ByteArray(0), status) }) { id ->
            BleLink.serverCallback.onCharacteristicReadRequest(central, id, 0, BleLink.serverCharacteristic(c))
        }
        return true
    }

    @Implementation(minSdk = 33) override fun writeDescriptor(d: BluetoothGattDescriptor, value: ByteArray): Int {
        BleLink.request({ status, _ -> gattCallback.onDescriptorWrite(real, d, status) }) { id ->
            val serverDescriptor = BleLink.serverCharacteristic(d.characteristic).getDescriptor(d.uuid)
            BleLink.serverCallback.onDescriptorWriteRequest(central, id, serverDescriptor, false, true, 0, value)
        }
        return BluetoothStatusCodes.SUCCESS
    }

    @Implementation(minSdk = 33) override fun writeCharacteristic(c: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val responseNeeded = writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        BleLink.request({ status, _ -> gattCallback.onCharacteristicWrite(real, c, status) }) { id ->
            BleLink.serverCallback.onCharacteristicWriteRequest(central, id, BleLink.serverCharacteristic(c), false, responseNeeded, 0, value)
            if (!responseNeeded) BleLink.respond(id, BluetoothGatt.GATT_SUCCESS, null)
        }
        return BluetoothStatusCodes.SUCCESS
    }

    @Implementation override fun close() {
        super.close()
        if (BleLink.gatt === real) {
            BleLink.gatt = null
            BleLink.main.post { BleLink.server?.let { Shadow.extract<ShadowBluetoothGattServer>(it).notifyDisconnection(central) } }
        }
    }
}

@Implements(BluetoothLeAdvertiser::class)
class LinkedAdvertiserShadow : ShadowBluetoothLeAdvertiser() {
    @Filter(order = Filter.Order.AFTER)
    protected fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, scanResponse: AdvertiseData?, callback: AdvertiseCallback) {
        // A non-connectable advertisement reaches no scan here, though real scanners also see
        // non-connectable advertising.
        if (settings.isConnectable) {
            BleLink.advertised = data
            BleLink.deliverAdvertisement()
        }
    }

    @Filter(order = Filter.Order.AFTER)
    protected fun stopAdvertising(callback: AdvertiseCallback) {
        BleLink.advertised = null
    }
}

@Implements(BluetoothLeScanner::class)
class LinkedScannerShadow : ShadowBluetoothLeScanner() {
    /** A scan that starts while a peripheral advertises finds it. */
    @Implementation override fun startScan(filters: MutableList<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback?) {
        super.startScan(filters, settings, callback)
        BleLink.deliverAdvertisement()
    }
}
