/*
 * Holds shared capture and security state in one lazily built instance; double-checked locking on
 * a volatile field makes concurrent first calls share a single object.
 */
package com.norlezo.enums

import com.norlezo.ICaptureResponder

class DeviceDataHandler {

    companion object {
        @Volatile
        private var instance: DeviceDataHandler? = null
        @JvmStatic
        fun getInstance(): DeviceDataHandler {
            return instance ?: synchronized(this) {
                instance ?: DeviceDataHandler().also { instance = it }
            }
        }
    }

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var dataCallback: ICaptureResponder
    var lfdScore = 0
    var secureMode = false
    var secureModeKey = ""
    var secureDataMode = 0
    var isSendEncryptTemplate = false

}
