/*
 * The app_process entry point UsbDefaultGrant runs as root:
 *   UsbDefaultGrantMain <package> <uid> <vendorId> <productId> <userId>
 * It finds the attached device with that vendor and product ID through the system USB service,
 * grants the uid access to it and makes the package the device's default handler, so the grant
 * lasts across re-plugs. It prints FA_USB_LIVE=ok when both calls went through, and
 * FA_USB_LIVE=fail with the reason otherwise.
 */
package com.evvelin.xcertplay.usbbt

import android.content.Context
import android.hardware.usb.IUsbManager
import android.hardware.usb.UsbDevice
import android.os.Bundle
import android.os.ServiceManager
import kotlin.system.exitProcess

object UsbDefaultGrantMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val ok = runCatching {
            require(args.size >= 5) { "usage: <package> <uid> <vendorId> <productId> <userId>" }
            val pkg = args[0]
            val uid = args[1].toInt()
            val vid = args[2].toInt()
            val pid = args[3].toInt()
            val userId = args[4].toInt()
            val usb = IUsbManager.Stub.asInterface(ServiceManager.getService(Context.USB_SERVICE))
                ?: error("USB service unavailable")
            val devices = Bundle()
            usb.getDeviceList(devices)
            @Suppress("DEPRECATION")
            val device = devices.keySet().mapNotNull { devices.getParcelable<UsbDevice>(it) }
                .firstOrNull { it.vendorId == vid && it.productId == pid }
                ?: error("no device vid=$vid pid=$pid attached")
            usb.grantDevicePermission(device, uid)
            usb.setDevicePackage(device, pkg, userId)
        }
        ok.onSuccess { println("FA_USB_LIVE=ok") }
            .onFailure { println("FA_USB_LIVE=fail ${it.message}") }
        exitProcess(if (ok.isSuccess) 0 else 1)
    }
}
