/*
 * Stand-in for Chaquopy's Python and PyObject classes. On a phone Chaquopy runs CPython from
 * Android's native libraries, which can't load here, so this keeps only the members that the app
 * calls and hands them on to Jython: the app's own Python modules, on the class path, run for real
 * and import the app's Kotlin objects the way they do under Chaquopy.
 */
package com.chaquo.python

import java.util.Properties
import org.python.core.Py
import org.python.core.PySystemState
import org.python.core.imp

class Python private constructor() {
    /** Where the interpreter runs; AndroidPlatform is the app's. */
    open class Platform

    fun getModule(name: String) = PyObject(imp.importName(name, true))

    companion object {
        private var instance: Python? = null

        @JvmStatic
        @Synchronized
        fun isStarted() = instance != null

        /** Brings up the interpreter; like Chaquopy's, it may run only once per process. */
        @JvmStatic
        @Synchronized
        fun start(platform: Platform) {
            check(instance == null) { "Python is already started" }
            PySystemState.initialize(
                System.getProperties(),
                Properties().apply { setProperty("python.cachedir.skip", "true") },
            )
            instance = Python()
        }

        @JvmStatic
        @Synchronized
        fun getInstance() = instance ?: throw IllegalStateException("Python is not started")
    }
}

class PyObject internal constructor(private val obj: org.python.core.PyObject) {
    fun callAttr(name: String, vararg args: Any?) =
        PyObject(obj.invoke(name, args.map { Py.java2py(it) }.toTypedArray()))
}
