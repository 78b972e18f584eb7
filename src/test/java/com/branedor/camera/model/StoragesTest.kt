/*
 * Tests the key-value storages: a saved value read back by a new MetaStorage instance, the
 * logged-in check on TokenStorage, and the callback that saveData runs.
 */
package com.branedor.camera.model

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.branedor.camera.rest.models.pojo.Meta
import com.branedor.camera.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoragesTest {

    @Test
    fun storedValueSurvivesAFreshInstance() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        MetaStorage(context).changeAndSaveData { it.maxShareCount = 9; it }
        var fresh: Meta? = null
        // Polls because the write may finish after saveData returns. The new instance has to read
        // the stored value, not the first instance's memory.
        waitFor { MetaStorage(context).allData.also { fresh = it } != null }
        assertEquals(9, fresh?.maxShareCount)
    }

    @Test
    fun loggedInOnlyWithANonEmptyToken() {
        // An empty token counts as logged out.
        TokenStorage.instance!!.saveData("")
        assertFalse(TokenStorage.isLoggedIn())
        TokenStorage.instance!!.saveData("token")
        assertTrue(TokenStorage.isLoggedIn())
    }

    @Test
    fun saveHandsTheValueOnOnceWritten() {
        var saved: String? = null
        TokenStorage.instance!!.saveData("token") { saved = it }
        waitFor { saved != null }
        assertEquals("token", saved)
    }
}
