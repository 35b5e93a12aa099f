/*
 * Stand-in for Garmin Connect, the phone app that the Connect IQ SDK binds to, with one connected
 * Garmin watch. Garmin Connect is a host program and the watch a device, so neither runs here.
 * install() puts the package in the Robolectric host, at a version the SDK accepts, and hands the
 * SDK's bind of its ConnectIQ service this Binder, written from the SDK's own AIDL interface
 * IConnectIQService: it reports the one watch, and keeps each message the app sends, read back
 * with the SDK's own deserializer. The methods the SDK doesn't call for this job do nothing.
 */
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageInfo
import com.garmin.android.apps.connectmobile.connectiq.IConnectIQService
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.garmin.android.connectiq.IQMessage
import com.garmin.monkeybrains.serialization.MonkeyHash
import com.garmin.monkeybrains.serialization.Serializer
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

object GarminConnectStandIn {
    private const val PACKAGE = "com.garmin.android.apps.connectmobile"

    private val watch = IQDevice(3_600_001L, "Forerunner (stand-in)").apply { status = IQDevice.IQDeviceStatus.CONNECTED }

    /** Each message's dictionary as the watch app would read it. */
    val received = CopyOnWriteArrayList<Map<Any?, Any?>>()

    private val service = object : IConnectIQService.Stub() {
        override fun getConnectedDevices() = listOf(watch)
        override fun getKnownDevices() = listOf(watch)
        override fun getStatus(device: IQDevice?) =
            (if (device == watch) IQDevice.IQDeviceStatus.CONNECTED else IQDevice.IQDeviceStatus.NOT_PAIRED).ordinal

        override fun sendMessage(message: IQMessage, device: IQDevice, app: IQApp) {
            if (device != watch) return
            val hash = Serializer.deserialize(message.messageData).first() as MonkeyHash
            received += hash.toJava().entries.associate { (k, v) -> k.toJava() to v.toJava() }
        }

        override fun openStore(appId: String?) = false
        override fun getApplicationInfo(p: String?, a: String?, d: IQDevice?, id: String?) {}
        override fun openApplication(p: String?, a: String?, d: IQDevice?, app: IQApp?) {}
        override fun sendImage(m: IQMessage?, d: IQDevice?, app: IQApp?) {}
        override fun registerApp(app: IQApp?, a: String?, p: String?) {}
        override fun sendTransientMessage(m: IQMessage?, d: IQDevice?, app: IQApp?) {}
        override fun getPartNumber(d: IQDevice?): String? = null
        override fun getLinkedCompanionDevices() = emptyList<IQDevice>()
        override fun unregisterApp(app: IQApp?, p: String?) {}
        override fun registerAppWithBindingService(p: String?, a: String?, s: String?) {}
        override fun unregisterAppWithBindingService(p: String?, a: String?) {}
    }

    /** The host's part: Garmin Connect installed, and its ConnectIQ service bound to the stand-in. */
    fun install(app: Application) {
        received.clear()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = PACKAGE; longVersionCode = 10617 })
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(PACKAGE, "$PACKAGE.connectiq.ConnectIQService"), service)
    }
}
