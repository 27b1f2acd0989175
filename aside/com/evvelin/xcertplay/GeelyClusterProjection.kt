package com.evvelin.xcertplay

import android.content.Context
import android.os.IBinder
import android.os.Parcel
import android.util.Log

/**
 * Requests and releases the vehicle's own navigation projection on the instrument cluster.
 *
 * Calls go to the `DimNaviService` binder, found through the hidden `ServiceManager`. A request fails when the
 * service is missing or the call throws.
 */
object GeelyClusterProjection {
    private const val TAG = "DiPlay-Cluster"

    private const val SERVICE = "DimNaviService"
    private const val DESCRIPTOR = "ecarx.dimprotocol.custom.service.IDimNaviService"

    /**
     * Both codes must match the method order of the service's AIDL interface;
     * FIRST_CALL_TRANSACTION + 9 is its tenth method.
     */
    private const val GET_PROJECT_SCREEN_STATUS = IBinder.FIRST_CALL_TRANSACTION + 9
    private const val NOTIFY_PROJECT_SCREEN_SWITCH = IBinder.FIRST_CALL_TRANSACTION + 8

    /**
     * Whether this process asked the system to project and has not handed the projection back yet.
     */
    @Volatile
    private var heldInProcess = false

    /**
     * Current projection state reported by the service.
     *
     * Returns null when the service is not registered or the query fails.
     */
    fun status(): Boolean? {
        val service = service() ?: return null
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            // The token must equal the service's descriptor, or the stub refuses the transaction.
            data.writeInterfaceToken(DESCRIPTOR)
            service.transact(GET_PROJECT_SCREEN_STATUS, data, reply, 0)
            // Rethrows an exception the service wrote into the reply, so a remote failure reaches
            // the catch and returns null.
            reply.readException()
            // Any nonzero value counts as projecting.
            reply.readInt() != 0
        } catch (t: Throwable) {
            Log.w(TAG, "dim projection: getDimProjectScreenStatus() failed", t)
            null
        } finally {
            // Recycled in finally so both pooled parcels go back to the pool even when the call
            // fails.
            reply.recycle()
            data.recycle()
        }
    }

    /**
     * Ask the cluster to show (or hand back) its navigation projection page.
     *
     * @param on true borrows the panel for navigation; false hands it back.
     * @param context When supplied, records the outcome so the next run can hand back a projection this process strands.
     * @return true when the system accepted the request.
     */
    fun set(on: Boolean, context: Context? = null): Boolean {
        val service = service() ?: run {
            Log.i(TAG, "dim projection: DimNaviService is not registered")
            return false
        }
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(DESCRIPTOR)
            data.writeInt(if (on) 1 else 0)
            service.transact(NOTIFY_PROJECT_SCREEN_SWITCH, data, reply, 0)
            reply.readException()
            Log.i(TAG, "dim projection: notifyDimProjectScreenSwitch($on) ok")
            // Only reached after the call succeeded, so a failed request leaves the stored flag
            // and heldInProcess unchanged.
            context?.let { AirPlayPersistence.saveClusterProjectionHeld(it, on) }
            heldInProcess = on
            true
        } catch (t: Throwable) {
            Log.w(TAG, "dim projection: notifyDimProjectScreenSwitch($on) failed", t)
            false
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    /**
     * Hand back a projection a previous run recorded as held, or forget the stored flag when there is
     * nothing left to hand back.
     */
    fun releaseStale(context: Context) {
        when (staleProjectionAction(
            heldInProcess = heldInProcess,
            claimed = AirPlayPersistence.loadClusterProjectionHeld(context),
            mapEnabled = AirPlayPersistence.loadClusterMapEnabled(context),
            supported = runCatching { GeelyClusterDisplay.supported() }.getOrDefault(false),
            projecting = { status() }
        )) {
            StaleProjectionAction.NONE -> Unit
            StaleProjectionAction.FORGET -> AirPlayPersistence.saveClusterProjectionHeld(context, false)
            StaleProjectionAction.HAND_BACK -> {
                Log.i(TAG, "dim projection: handing back a projection left on by a previous run")
                set(false, context)
            }
        }
    }

    private fun service(): IBinder? {
        return try {
            val serviceManager = Class.forName("android.os.ServiceManager")
            val getService = serviceManager.getMethod("getService", String::class.java)
            // Yields null when no service is registered under the name, and callers then report
            // failure.
            getService.invoke(null, SERVICE) as? IBinder
        } catch (t: Throwable) {
            // ServiceManager is a hidden system class, reached by reflection.
            Log.w(TAG, "dim projection: ServiceManager.getService($SERVICE) failed", t)
            null
        }
    }
}
