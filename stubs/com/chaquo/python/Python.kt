/*
 * Stand-in for Chaquopy's Python and PyObject, whose CPython can't load here: only the members that
 * the app calls, handed on to Jython, so the app's Python modules run for real and import its
 * Kotlin objects as under Chaquopy.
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
