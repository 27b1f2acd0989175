// Stand-in for app_process on a BYD car (test class path only): `AppProcess <class> <args>` runs the
// class's static main inside an Android runtime in this JVM, as `app_process / <class> <args>` does on
// the car. The runtime is a Robolectric sandbox whose service manager serves the car's audio service
// (BydAudioService) under "audio"; the BYD device drivers are the android.hardware.bydauto stand-ins.
// Start it as a process of its own: a main that exits ends it, and one that returns ends it with 0.
package standin

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.IAudioService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager
import kotlin.system.exitProcess

object AppProcess {
    private const val ARGS = "standin.app_process.args"
    private const val SHELL = "com.android.shell"

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty(ARGS, args.joinToString("\u0000"))
        val result = JUnitCore().run(Request.method(Runtime::class.java, "run"))
        result.failures.forEach { System.err.println(it.trace) }
        System.out.flush()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(sdk = [35], instrumentedPackages = ["org.apache.harmony.dalvik.ddmc"])
    class Runtime {
        @Test
        fun run() {
            val args = System.getProperty(ARGS).split('\u0000')
            ShadowServiceManager.addBinderService("audio", IAudioService::class.java, BydAudioService.create())
            // The car's shell package, whose context the BYD drivers are opened with.
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(
                PackageInfo().apply {
                    packageName = SHELL
                    applicationInfo = ApplicationInfo().apply { packageName = SHELL }
                },
            )
            Class.forName(args[0]).getMethod("main", Array<String>::class.java)
                .invoke(null, args.drop(1).toTypedArray())
        }
    }
}
