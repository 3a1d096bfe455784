/*
 * Holds the splash drawable's resource id as a plain Int.
 */
package core

import com.telvator.lmhynzz.R

object IconResources {
    val splash: Int = R.drawable.splash
}
