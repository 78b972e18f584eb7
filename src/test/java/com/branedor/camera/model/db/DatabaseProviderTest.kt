/*
 * Builds a version 4 database file by hand, with one album and one pending asset, and then opens
 * it through DatabaseProvider. It checks that both rows survive the upgrade, that the new album
 * column reads 0, and that the asset is still pending with no external id.
 */
package com.branedor.camera.model.db

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseProviderTest {

    @Test
    fun versionFourDatabaseOpensThroughBothMigrations() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The test starts with no file at all, not one a previous run left at a newer version.
        context.deleteDatabase("data_store.db")
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("data_store.db").apply { parentFile!!.mkdirs() }, null).use {
            // The version 4 schema: AssetEntity has no externalId column and AlbumEntity has no
            // hasNewAssets column, yet the asserts below read both after the upgrade.
            it.execSQL("CREATE TABLE `AssetEntity` (`id` INTEGER, `externalAlbumId` TEXT, `path` TEXT, `meta` TEXT, PRIMARY KEY(`id`))")
            it.execSQL("CREATE TABLE `AlbumEntity` (`externalId` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `assetsCount` TEXT NOT NULL, `usersCount` TEXT NOT NULL, `role` INTEGER NOT NULL, `createdAt` INTEGER, `image` TEXT, `imageMods` TEXT, `relevance_date` INTEGER, PRIMARY KEY(`externalId`))")
            it.execSQL("INSERT INTO AlbumEntity VALUES ('a1', 'Holidays', NULL, '3', '2', 1, NULL, NULL, NULL, 5)")
            it.execSQL("INSERT INTO AssetEntity VALUES (7, 'a1', '/photo.jpg', 'a1')")
            // Setting user_version to 4 makes the opener treat the file as version 4 and migrate
            // upward from there.
            it.version = 4
        }

        DatabaseProvider.init(context)

        // The queries run on a separate thread while the test blocks for their results.
        val (albums, pending) = Executors.newSingleThreadExecutor().submit(Callable {
            DatabaseProvider.client().getAllAlbumsSorted() to DatabaseProvider.client().getPendingAssets()
        }).get()
        val album = albums.single()
        assertEquals("Holidays", album.name)
        assertEquals(0, album.hasNewAssets)
        val asset = pending.single()
        assertEquals("/photo.jpg", asset.path)
        assertNull(asset.externalId)
    }
}
