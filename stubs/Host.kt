// The host's part of the stand-ins: what Android and the phone would provide around the app.
// Tests and the start call setUp() before MainActivity starts.
package org.renlero.stubs

import android.app.Application
import android.bluetooth.BluetoothManager
import android.provider.ContactsContract
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object Host {
    val permissions = arrayOf(
        "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
        "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
        "android.permission.BLUETOOTH_ADVERTISE", "android.permission.CAMERA"
    )

    /** Registers the contacts stand-in, grants the runtime permissions and switches Bluetooth on. */
    fun setUp(): Application {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        BleLink.reset()
        shadowOf(app).grantPermissions(*permissions)
        // AndroidViewModelFactory keeps the first Application it saw; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        return app
    }
}
