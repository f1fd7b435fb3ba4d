/*
 * Stand-in for androidx.activity.result (Google's Android-only library, not served here): a result
 * registry that launches through startActivityForResult / requestPermissions and hands the
 * activity's results back to the registered callbacks through their contracts.
 */
package androidx.activity.result

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

class ActivityResult(val resultCode: Int, val data: Intent?)

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
    abstract fun unregister()
}

class ActivityResultRegistry(private val activity: Activity) {
    private class Entry(val contract: ActivityResultContract<*, *>, val callback: (Any?) -> Unit)

    private val entries = mutableMapOf<Int, Entry>()
    private val codes = mutableMapOf<String, Int>()
    private var nextCode = 0x1000

    @Suppress("UNCHECKED_CAST")
    fun <I, O> register(key: String, contract: ActivityResultContract<I, O>, callback: (O) -> Unit): ActivityResultLauncher<I> {
        val code = codes.getOrPut(key) { nextCode++ }
        entries[code] = Entry(contract) { callback(it as O) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                check(entries.containsKey(code)) { "Launcher $key is unregistered" }
                // No synchronous result is checked first, so a permission already granted is
                // requested again, unlike the library's registry, which delivers such a result at
                // once.
                if (contract is ActivityResultContracts.RequestPermission) {
                    activity.requestPermissions(arrayOf(input as String), code)
                } else {
                    @Suppress("DEPRECATION")
                    activity.startActivityForResult(contract.createIntent(activity, input), code)
                }
            }

            override fun unregister() {
                entries.remove(code)
                codes.remove(key)
            }
        }
    }

    internal fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val entry = entries[requestCode] ?: return false
        entry.callback(entry.contract.parseResult(resultCode, data))
        return true
    }

    internal fun dispatchPermissions(requestCode: Int, grantResults: IntArray) {
        entries[requestCode]?.callback?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }
}
