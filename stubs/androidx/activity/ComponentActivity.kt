/*
 * Stand-in for androidx.activity's ComponentActivity (an AAR that no registry here serves): only
 * registerForActivityResult for permission requests, handing on to Activity.requestPermissions
 * and onRequestPermissionsResult.
 */
package androidx.activity

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

open class ComponentActivity : Activity() {
    /** The callbacks, by request code. */
    private val callbacks = ArrayList<(Map<String, Boolean>) -> Unit>()

    fun registerForActivityResult(
        contract: ActivityResultContracts.RequestMultiplePermissions,
        callback: (Map<String, Boolean>) -> Unit,
    ): ActivityResultLauncher<Array<String>> {
        val code = callbacks.size
        callbacks += callback
        return ActivityResultLauncher { requestPermissions(it, code) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        callbacks.getOrNull(requestCode)?.invoke(
            permissions.indices.associate { permissions[it] to (grantResults[it] == PackageManager.PERMISSION_GRANTED) },
        )
    }
}
