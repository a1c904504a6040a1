/*
 * Compose effect cleanup that stops the BLE peripheral and detaches its contact-received callback,
 * dropping the captured screen state.
 */
package org.renlero.app.ui

import androidx.compose.runtime.DisposableEffectResult

import org.renlero.app.data.BLEPeripheralManager

class BleDisposableEffect(private val blePeripheral: BLEPeripheralManager) : DisposableEffectResult {
    override fun dispose() { blePeripheral.stop(); blePeripheral.onContactReceived = null }
}
