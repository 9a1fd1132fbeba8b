/*
 * Requests a runtime permission at most once while its stored flag remains. A SharedPreferences
 * flag keyed by the permission name records that a request was made, so later calls skip the
 * dialog whether or not the user granted it. Only POST_NOTIFICATIONS is exposed, and only on API
 * 33 (TIRAMISU) and above.
 */
package jp.pelleria.support

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity

// 権限関係はまとめて管理
class PermissionManager(private val activity: AppCompatActivity, private val sp: SharedPreferences) {

    companion object {
        private const val REQUEST_CODE = 10001
    }

    /**
     * For example, POST_NOTIFICATIONS gives
     * PermissionManager_android.permission.POST_NOTIFICATIONS.
     */
    private fun getPermissionKey(permission: String) = "PermissionManager_${permission}"

    private fun isRequestFirst(permission: String): Boolean {
        return sp.getBoolean(getPermissionKey(permission), true)
    }

    private fun updateIsRequestFirst(permission: String) {
        sp.edit().putBoolean(getPermissionKey(permission), false).apply()
    }

    private fun isGranted(permission: String): Boolean {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    /** アプリ起動して2回目以降は流れないメソッド
     * 既に許可がある場合は流れないメソッド*/
    private fun requestPermission(permission: String) {
        if (!isGranted(permission) && isRequestFirst(permission)) {
            // The flag is written before the system dialog opens, so a denied or dismissed request
            // is never shown again.
            updateIsRequestFirst(permission)
            // The result arrives in the activity's onRequestPermissionsResult with REQUEST_CODE.
            // Nothing in this class reads it.
            activity.requestPermissions(arrayOf(permission), REQUEST_CODE)
        }
    }

    fun requestPostNotifications() {
        // Below API 33, POST_NOTIFICATIONS is not requested at runtime, so the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
