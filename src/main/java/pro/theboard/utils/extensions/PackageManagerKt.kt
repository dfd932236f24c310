/*
 * Checks whether a named package is installed and also enabled, treating null or blank names as
 * not installed.
 */
package pro.theboard.utils.extensions

import android.content.pm.PackageManager

fun PackageManager.isApplicationInstalled(packageName: String?) : Boolean {
    return if (packageName.isNullOrBlank()){
        false
    }
    else{
        try {
            val applicationInfo = getApplicationInfo(packageName, 0)
            // An installed but disabled app still yields false.
            applicationInfo.enabled
        }catch (e: PackageManager.NameNotFoundException){
            false
        }
    }

}
