package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import app.connection.BleManagerCallbacks
import app.ui.ByteUtils
import com.telvotro.capsule360.CapsuleCommands
import com.telvotro.capsule360.CapsuleCommands.MotionAxis
import com.telvotro.capsule360.DeviceState
import no.nordicsemi.android.ble.d_2
import no.nordicsemi.android.support.v18.scanner.ScanResult
import java.util.Collections
import java.util.Locale

/**
 * Represents an NRF Capsule BLE Device.
 */
internal class CapsuleBleDevice(
    context: Context,
    private val listener: CapsuleDeviceCallbacks?,
    val userData: DeviceState
) : d_2(context), BleManagerCallbacks {

    private var dataCharacteristic: BluetoothGattCharacteristic? = null
    private var controlCharacteristic: BluetoothGattCharacteristic? = null

    // Chunks of the message being sent and the index of the chunk written last.
    private val pendingChunks = Collections.synchronizedList(mutableListOf<ByteArray>())
    /**
     * Guarded by the pendingChunks lock, like the list itself.
     */
    private var chunkIndex = 0

    // Hex digits of the MAC address after its first two bytes.
    internal val addressHex: String
        get() = address!!.replace(Regex(":"), "").substring(4).lowercase(Locale.US)

    /**
     * Numeric value minus one, without zero padding: "0000ff10" gives "ff0f".
     */
    internal val previousAddress: String
        get() = java.lang.Long.toString(addressHex.toLong(16) - 1, 16)

    internal val productName: String
        get() = when (userData.axis) {
            MotionAxis.PAN, MotionAxis.TILT -> "Capsule360"
            else -> "CapsuleSlider"
        }

    internal fun clearPendingData() {
        // Also called by methods that already hold this lock; Kotlin synchronized is reentrant, so
        // this does not deadlock.
        synchronized(pendingChunks) {
            pendingChunks.clear()
            chunkIndex = 0
        }
    }

    internal fun connect(scanResult: ScanResult) {
        val device = scanResult.device
        name = device.name
        address = device.address
        i(device).I(true).j()
    }

    internal fun reconnect(context: Context) {
        val bluetoothAdapter =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (bluetoothAdapter == null) {
            Log.e(TAG, "reconnect: bluetoothAdapter is null!")
            return
        }
        i(bluetoothAdapter.getRemoteDevice(address)).I(true).j()
    }

    var address: String? = null
        get() = field ?: m()?.address

    var name: String? = null
        get() = field ?: m()?.name

    /**
     * Each call moves to the next chunk. Once the index reaches the list size, every chunk has
     * been written and the queue is reset.
     */
    internal fun sendNextChunk() {
        synchronized(pendingChunks) {
            if (pendingChunks.isNotEmpty()) {
                if (++chunkIndex == pendingChunks.size) {
                    Log.i(TAG, "ResponseReceivedSendNext: DataCompletedSend()")
                    clearPendingData()
                    return
                } else {
                    A(
                        controlCharacteristic,
                        pendingChunks[chunkIndex]
                    ).j()
                }
            } else {
                Log.e(TAG, "ResponseReceivedSendNext: willSendData is empty?")
            }
        }
    }

    internal fun send2(bs: ByteArray?) {
        synchronized(pendingChunks) {
            // Drops any unfinished message and resets the index to 0, so the first chunk written
            // is chunk 0.
            clearPendingData()
            if (bs == null || bs.isEmpty()) {
                Log.e(TAG, "send() data is null or 0 length")
                return
            }
            // Without the control characteristic nothing is queued and the message is lost.
            if (controlCharacteristic != null) {
                pendingChunks.addAll(ByteUtils.chunkBytes(20, bs))
                Log.i(
                    TAG,
                    "send() " + address + ", l: " + bs.size + ", allData: " + ByteUtils.toHex(bs)
                )
                A(
                    controlCharacteristic, pendingChunks[chunkIndex]
                ).j()
            } else {
                Log.e(TAG, "send() not connected!")
            }
        }
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        listener?.onConnected(this)
    }

    override fun onDeviceDisconnected(device: BluetoothDevice) {
    }

    override fun onConnectionStateChanged(device: BluetoothDevice, i: Int) {
        // 3 matches BluetoothProfile.STATE_DISCONNECTING.
        if (i == 3) {
            listener?.onDisconnecting(this)
        } else {
            listener?.onStateChanged(this)
        }
    }

    override fun o(): d_2.b_2 {
        return GattCallback()
    }

    override fun onServicesDiscovered(device: BluetoothDevice) {
    }

    override fun onBondStateChanged(device: BluetoothDevice, i: Int) {
    }

    override fun onBondingRequired(device: BluetoothDevice) {
    }

    private inner class GattCallback : d_2.b_2() {
        override fun S0() {
            x(dataCharacteristic).j { _, data ->
                listener?.onDataReceived(
                    this@CapsuleBleDevice,
                    data
                )
            }
            l(dataCharacteristic).j()
        }

        override fun r2() {
            // With the characteristics gone, send2 logs "not connected" instead of writing.
            controlCharacteristic = null
            dataCharacteristic = null
        }

        override fun w1(gatt: BluetoothGatt): Boolean {
            val dataService = gatt.getService(CapsuleCommands.capsuleServiceUuid)
            val notifyService = gatt.getService(CapsuleCommands.notifyServiceUuid)

            if (dataService != null) {
                controlCharacteristic =
                    dataService.getCharacteristic(CapsuleCommands.writeCharacteristicUuid)
            }
            if (notifyService != null) {
                dataCharacteristic =
                    notifyService.getCharacteristic(CapsuleCommands.notifyCharacteristicUuid)
            }
            // Both characteristics must be found. A missing service leaves its characteristic
            // null, and this returns false.
            return controlCharacteristic != null && dataCharacteristic != null
        }
    }

    companion object {
        private val TAG = CapsuleBleDevice::class.java.simpleName
    }

    init {
        w(this)
    }
}
