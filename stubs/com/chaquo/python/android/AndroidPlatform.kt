/*
 * Stand-in for Chaquopy's AndroidPlatform, which loads Android's native Python libraries on a
 * phone. Here it only names the platform that Python.start is given (see ../Python.kt).
 */
package com.chaquo.python.android

import android.content.Context
import com.chaquo.python.Python

@Suppress("UNUSED_PARAMETER")
class AndroidPlatform(context: Context) : Python.Platform()
