/*
 * Compose effect cleanup that stops the BLE central's scan when the effect leaves composition.
 */
package org.renlero.app.ui

import androidx.compose.runtime.DisposableEffectResult

import org.renlero.app.data.BLECentralManager

class BleScanDisposableEffect(private val bleCentral: BLECentralManager) : DisposableEffectResult {
    override fun dispose() { bleCentral.stopScan() }
}
