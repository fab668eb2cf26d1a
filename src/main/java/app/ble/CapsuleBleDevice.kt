/*
 * Wraps a Nordic BleManager around one Capsule device: it connects from a scan result or a stored
 * address, checks for the two services on discovery, then enables notifications and passes each
 * received packet to the listener. Outgoing messages are chunked with size 20 into pendingChunks.
 * send writes the first chunk, and each later chunk is written only when sendNextChunk is called.
 * pendingChunks and chunkIndex change only under the list's lock. Events from the library's
 * connection observer become this class's callbacks.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import app.connection.BleManagerCallbacks
import app.ui.ByteUtils
import com.telvotro.capsule360.CapsuleCommands
import com.telvotro.capsule360.CapsuleCommands.MotionAxis
import com.telvotro.capsule360.DeviceState
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.observer.ConnectionObserver
import no.nordicsemi.android.support.v18.scanner.ScanResult
import java.util.Collections
import java.util.Locale

/**
 * Represents an NRF Capsule BLE Device.
 */
class CapsuleBleDevice(
    context: Context,
    private val listener: CapsuleDeviceCallbacks?,
    val userData: DeviceState
) : BleManager(context), BleManagerCallbacks {

    private var dataCharacteristic: BluetoothGattCharacteristic? = null
    private var controlCharacteristic: BluetoothGattCharacteristic? = null

    // Chunks of the message being sent and the index of the chunk written last.
    private val pendingChunks = Collections.synchronizedList(mutableListOf<ByteArray>())
    private var chunkIndex = 0

    // Hex digits of the MAC address after its first two bytes.
    val addressHex: String
        get() = address!!.replace(Regex(":"), "").substring(4).lowercase(Locale.US)

    /**
     * Parses addressHex as hexadecimal, subtracts one and prints the result in hex without leading
     * zeros. For AA:BB:00:00:01:00, addressHex is 00000100, which is 256, so the result is ff.
     * Throws if address is null.
     */
    val previousAddress: String
        get() = java.lang.Long.toString(addressHex.toLong(16) - 1, 16)

    /**
     * Pan and tilt are the 360 product; any other axis is treated as the slider.
     */
    val productName: String
        get() = when (userData.axis) {
            MotionAxis.PAN, MotionAxis.TILT -> "Capsule360"
            else -> "CapsuleSlider"
        }

    fun clearPendingData() {
        // Resets both fields together; send and sendNextChunk call this while already holding the
        // lock, which the reentrant monitor allows.
        synchronized(pendingChunks) {
            pendingChunks.clear()
            chunkIndex = 0
        }
    }

    fun connect(scanResult: ScanResult) {
        val device = scanResult.device
        // Stores the scan's name and address in the backing fields, so reconnect and the getters
        // have them before the library knows the device.
        name = device.name
        address = device.address
        connect(device).useAutoConnect(true).enqueue()
    }

    fun reconnect(context: Context) {
        val bluetoothAdapter =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (bluetoothAdapter == null) {
            Log.e(TAG, "reconnect: bluetoothAdapter is null!")
            return
        }
        // Rebuilds the device from the stored address, so an earlier connect must have set it.
        connect(bluetoothAdapter.getRemoteDevice(address)).useAutoConnect(true).enqueue()
    }

    var address: String? = null
        get() = field ?: bluetoothDevice?.address

    var name: String? = null
        get() = field ?: bluetoothDevice?.name

    fun sendNextChunk() {
        synchronized(pendingChunks) {
            if (pendingChunks.isNotEmpty()) {
                // Advances first, then compares. For a three-chunk message, send wrote index 0,
                // and the first and second calls write 1 and 2. The third call reaches 3 == size
                // and only clears the message.
                if (++chunkIndex == pendingChunks.size) {
                    Log.i(TAG, "ResponseReceivedSendNext: DataCompletedSend()")
                    clearPendingData()
                    return
                } else {
                    writeCharacteristic(
                        controlCharacteristic,
                        pendingChunks[chunkIndex]
                    ).enqueue()
                }
            } else {
                Log.e(TAG, "ResponseReceivedSendNext: willSendData is empty?")
            }
        }
    }

    fun send(bs: ByteArray?) {
        synchronized(pendingChunks) {
            // Clearing first drops any unfinished earlier message, even when the new data is
            // rejected below. It also returns chunkIndex to 0, so the first chunk is the one
            // written.
            clearPendingData()
            if (bs == null || bs.isEmpty()) {
                Log.e(TAG, "send() data is null or 0 length")
                return
            }
            // Null until isRequiredServiceSupported finds it and reset by onServicesInvalidated;
            // in either case the message is dropped.
            if (controlCharacteristic != null) {
                pendingChunks.addAll(ByteUtils.chunkBytes(20, bs))
                Log.i(
                    TAG,
                    "send() " + address + ", l: " + bs.size + ", allData: " + ByteUtils.toHex(bs)
                )
                writeCharacteristic(
                    controlCharacteristic, pendingChunks[chunkIndex]
                ).enqueue()
            } else {
                Log.e(TAG, "send() not connected!")
            }
        }
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        // Reached through the observer's onDeviceReady, so the listener hears of the connection
        // only after the library has run the GATT callback's initialize step.
        listener?.onConnected(this)
    }

    /**
     * Nothing is done here; the observer follows this call with a DISCONNECTED state change, which
     * reaches the listener through onStateChanged.
     */
    override fun onDeviceDisconnected(device: BluetoothDevice) {
    }

    override fun onConnectionStateChanged(device: BluetoothDevice, state: Int) {
        // Only disconnecting has its own listener callback; connecting, connected, disconnected
        // and failed connections all go to onStateChanged.
        if (state == BluetoothProfile.STATE_DISCONNECTING) {
            listener?.onDisconnecting(this)
        } else {
            listener?.onStateChanged(this)
        }
    }

    override fun getGattCallback(): BleManagerGattCallback {
        return GattCallback()
    }

    override fun onServicesDiscovered(device: BluetoothDevice) {
    }

    override fun onBondStateChanged(device: BluetoothDevice, state: Int) {
    }

    override fun onBondingRequired(device: BluetoothDevice) {
    }

    private inner class GattCallback : BleManagerGattCallback() {
        override fun initialize() {
            // The handler is registered before notifications are enabled, so the first
            // notification already reaches the listener with its raw data.
            setNotificationCallback(dataCharacteristic).with { _, data ->
                listener?.onDataReceived(
                    this@CapsuleBleDevice,
                    data
                )
            }
            enableNotifications(dataCharacteristic).enqueue()
        }

        override fun onServicesInvalidated() {
            // With the characteristics gone, send logs "not connected" instead of writing.
            controlCharacteristic = null
            dataCharacteristic = null
        }

        /**
         * Each characteristic is looked up only when its service exists. Returning false tells the
         * library the device lacks required services, and initialize then does not run.
         */
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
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
            return controlCharacteristic != null && dataCharacteristic != null
        }
    }

    companion object {
        private val TAG = CapsuleBleDevice::class.java.simpleName
    }

    init {
        // Nordic's connection events, handed on as this device's BleManagerCallbacks.
        setConnectionObserver(object : ConnectionObserver {
            override fun onDeviceConnecting(device: BluetoothDevice) = onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTING)
            override fun onDeviceConnected(device: BluetoothDevice) = onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED)
            // A failed attempt reaches the listener as a plain disconnect.
            override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) = onConnectionStateChanged(device, BluetoothProfile.STATE_DISCONNECTED)
            override fun onDeviceReady(device: BluetoothDevice) = this@CapsuleBleDevice.onDeviceConnected(device)
            override fun onDeviceDisconnecting(device: BluetoothDevice) = onConnectionStateChanged(device, BluetoothProfile.STATE_DISCONNECTING)
            override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
                this@CapsuleBleDevice.onDeviceDisconnected(device)
                onConnectionStateChanged(device, BluetoothProfile.STATE_DISCONNECTED)
            }
        })
    }
}
