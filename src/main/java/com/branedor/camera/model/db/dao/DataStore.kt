/*
 * Declares the Room database over the two entities. Version 6 must equal the highest migration
 * target registered when the database is built.
 */
package com.branedor.camera.model.db.dao

import androidx.room.Database
import androidx.room.RoomDatabase
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.model.db.entity.AssetEntity

@Database(entities = [AssetEntity::class, AlbumEntity::class], version = 6, exportSchema = false)
abstract class DataStore : RoomDatabase() {
    abstract fun client(): Client
}
