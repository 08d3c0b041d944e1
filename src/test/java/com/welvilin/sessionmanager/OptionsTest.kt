package com.welvilin.sessionmanager

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OptionsTest {
    @Test
    fun checksNumbersAndSendsCleanValues() {
        assertNull(Options().error())
        assertEquals("Enter the Inman address.", Options(apiUrl = " ").error())
        assertEquals("Discovery timeout must be a number of seconds greater than 0.", Options(timeout = "-1").error())
        assertEquals("Upload threads must be a whole number of at least 1.", Options(uploadThreads = "1.5").error())
        val json = JSONObject(Options(devicePoll = " 2.5 ", verbose = 9, scan = "a\n\n b ").toJson("/data"))
        assertEquals(2.5, json.getDouble("device_poll"), 0.0)
        assertEquals(5, json.getInt("verbose"))
        assertEquals("[\"a\",\"b\"]", json.getJSONArray("scan").toString())
    }
}
