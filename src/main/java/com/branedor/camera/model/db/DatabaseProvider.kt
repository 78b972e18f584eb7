/*
 * Holds one process-wide Room database, built by init and reached through db or client(). init
 * must run before either is used, because db is lateinit and reading it earlier throws. The
 * builder registers the 4→5 and 5→6 migrations, so an installed version-4 or version-5 database is
 * upgraded in place when Room first opens it. Calling init again replaces db with a new instance.
 */
package com.branedor.camera.model.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.branedor.camera.model.db.dao.Client
import com.branedor.camera.model.db.dao.DataStore

class DatabaseProvider {
    companion object {
        lateinit var db: DataStore
        fun init(context: Context) {
            db = Room.databaseBuilder(
                context.applicationContext, DataStore::class.java, "data_store.db"
            ).addMigrations(MIGRATION_4_5).addMigrations(MIGRATION_5_6)
                .addCallback(object : RoomDatabase.Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                    }

                    override fun onOpen(db: SupportSQLiteDatabase) {
                        super.onOpen(db)
                    }

                    override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
                        super.onDestructiveMigration(db)
                    }
                }).build()
        }

        fun client(): Client = db.client()

        private val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite will only add a NOT NULL column that has a default, and that default also
                // fills every existing album row with 0.
                database.execSQL("ALTER TABLE albumentity ADD COLUMN hasNewAssets INTEGER DEFAULT 0 NOT NULL");
            }
        }

        private val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The new column is nullable, so every asset already stored has a null externalId
                // after the upgrade.
                database.execSQL("ALTER TABLE assetentity ADD COLUMN externalId TEXT");
            }
        }
    }
}
