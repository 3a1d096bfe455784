/*
 * Holds the app name's string resource id as a plain Int.
 */
package core

import com.telvator.lmhynzz.R

object StringResources {
    val appName: Int = R.string.app_name
}
