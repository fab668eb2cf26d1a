/*
 * Walks the device list one entry at a time and asks the server through checkDevice whether each
 * address is registered. Depending on the response id and the login state, it registers the device
 * under the logged-in account, signals that a login is needed, or moves on. Each asynchronous
 * callback advances deviceIndex through processNextDevice, so there is only one checkDevice
 * request in flight at a time. The caller starts the walk with checkCurrentDevice. onLoginRequired
 * and onAllDevicesChecked run only while the lifecycle is at least RESUMED. Otherwise they are
 * held as pending flags and delivered in onResume.
 */
package com.telvotro.capsule360.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.ble.CapsuleBleDevice
import app.ui.parseVersionCode
import app.ui.SessionManager
import com.telvotro.capsule360.api.ResponseData
import network.ApiClient
import network.IgnoreResponseCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterDeviceHelper(private val lifecycle: Lifecycle,private val telvotroApi: ApiClient.AuthApi,private val devices: List<CapsuleBleDevice>,private val loginHelper:SessionManager) : LifecycleObserver {

    /**
     * Both callbacks default to objects that do nothing, so the walk can run before a caller
     * assigns its own handlers.
     */
    var onLoginRequired: () -> Unit = DefaultLoginAction
    var onAllDevicesChecked: () -> Unit = DefaultReadyAction

    /**
     * Chooses the event name sent when an unregistered device is registered while logged in:
     * "registerScreen" when true, "alreadyLoggedin" otherwise.
     */
    var registering = false

    private var pendingLoginRequired = false
    private var pendingAllChecked = false

    /**
     * Index of the device currently being checked. It starts at 0, and only processNextDevice
     * increments it.
     */
    private var deviceIndex = 0

    init {
        lifecycle.addObserver(this)
    }

    private fun processNextDevice() {
        // The increment happens before the comparison. With two devices, moving on from index 1
        // gives 2, which is not below 2, so the walk finishes.
        if (++deviceIndex < devices.size) {
            checkCurrentDevice()
        }
        else if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            onAllDevicesChecked()
        } else {
            pendingAllChecked = true
        }
    }

    /**
     * The walk stops here. Nothing advances deviceIndex after a login is requested.
     */
    private fun dispatchLoginRequired() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            onLoginRequired()
        } else {
            pendingLoginRequired = true
        }
    }

    fun checkCurrentDevice() {
        // With no device left (an empty list or a finished walk) the walk ends as after the last one.
        if (deviceIndex >= devices.size) return processNextDevice()
        telvotroApi.checkDevice("checkDevice", devices[deviceIndex].addressHex)
            .enqueue(object : Callback<ResponseData?> {

                override fun onResponse(call: Call<ResponseData?>, response: Response<ResponseData?>) {

                    // A non-2xx response and an empty body are both treated as having no data, and
                    // the device is skipped.
                    val data = response.takeIf { it.isSuccessful() }?.body()

                    if (data != null) {
                        when (data.getResponseId()) {
                            3 -> { // device not registered
                                if (loginHelper.isLoggedIn()) {
                                    registerCurrentDevice(if (registering) "registerScreen" else "alreadyLoggedin")
                                } else {
                                    dispatchLoginRequired()
                                }
                            }
                            1 -> { // device already registered
                                // The device is registered, but its registration data differs from
                                // the logged-in account, so it is registered again under the
                                // current user.
                                if (loginHelper.isLoggedIn() && loginHelper.getLoggedInAs() != data.getResponseData()){
                                    registerCurrentDevice("alreadyLoggedin")
                                }
                                else {
                                    processNextDevice()
                                }
                            }
                            else -> {
                                processNextDevice()
                            }
                        }
                    }
                    else {
                        processNextDevice()
                    }
                }

                // A network failure skips the device without a retry.
                override fun onFailure(call: Call<ResponseData?>, t: Throwable) {
                    processNextDevice()
                }
            })
    }

    /**
     * previous selects the device's previousAddress instead of its current addressHex.
     */
    fun registerCurrentDevice(event: String, previous: Boolean = false) {
        val address = if (previous) {
            devices[deviceIndex].previousAddress
        }
        else {
            devices[deviceIndex].addressHex
        }
        val loggedInAs = loginHelper.getLoggedInAs()
        // With an empty login name no request is sent, but the walk still moves on. When a request
        // is sent, it is fire-and-forget, and processNextDevice runs without waiting for it.
        if (loggedInAs.isNotEmpty()) {
            telvotroApi.registerDevice("registerDevice", address, devices[deviceIndex].productName, devices[deviceIndex].userData.version.parseVersionCode(), loggedInAs, event, "android")
                .enqueue(IgnoreResponseCallback())
        }
        processNextDevice()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // If both flags are pending, the login-required callback runs before the all-checked one.
        if (pendingLoginRequired) {
            pendingLoginRequired = false
            onLoginRequired()
        }
        if (pendingAllChecked) {
            pendingAllChecked = false
            onAllDevicesChecked()
        }
    }

    private object DefaultLoginAction : () -> Unit {
        override fun invoke() { }
    }

    private object DefaultReadyAction : () -> Unit {
        override fun invoke() { }
    }
}
