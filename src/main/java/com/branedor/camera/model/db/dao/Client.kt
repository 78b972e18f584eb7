/*
 * Room DAO over two tables, albumentity and assetentity, implemented by code Room generates from
 * these annotations. Plain return types run on the calling thread. Flowable variants emit again
 * whenever the table changes, and Single or Maybe variants produce one result. Albums whose
 * externalId is '-1' or '-2' are set apart: the sync and lookup queries skip them and
 * cleanAlbumTable keeps them, while getAllSyncedAlbums selects only '-2'. Assets split on
 * externalId: rows where it is null are pending, and the rest belong to the sync queries.
 */
package com.branedor.camera.model.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.model.db.entity.AssetEntity
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface Client {

    // Albums
    @Insert
    fun albumInsert(albumEntity: AlbumEntity): Long

    /**
     * REPLACE deletes any row with the same externalId and inserts the new one, so a bulk insert
     * overwrites stored albums instead of failing. albumInsert uses the default strategy, so it
     * throws on a duplicate key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun albumBulkInsert(albumEntities: List<AlbumEntity>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun albumInsertRx(albumEntity: AlbumEntity): Maybe<Long>

    @Update
    fun albumUpdate(albumEntity: AlbumEntity): Int

    @Delete
    fun albumDelete(albumEntity: AlbumEntity): Int

    @Query("SELECT * FROM albumentity")
    fun getAllAlbums(): List<AlbumEntity>

    @Query("SELECT * FROM albumentity")
    fun getAllAlbumsRx(): Flowable<List<AlbumEntity>>

    /**
     * externalId is the primary key, so this query and its two Rx variants return at most one
     * album.
     */
    @Query("SELECT * FROM albumentity WHERE externalId='-2'")
    fun getAllSyncedAlbums(): List<AlbumEntity>

    @Query("SELECT * FROM albumentity WHERE externalId='-2'")
    fun getAllSyncedAlbumsRx(): Flowable<List<AlbumEntity>>

    @Query("SELECT * FROM albumentity WHERE externalId='-2'")
    fun getAllSyncedAlbumsRxSingle(): Single<List<AlbumEntity>>

    @Query("SELECT * FROM albumentity ORDER BY relevance_date DESC")
    fun getAllAlbumsSorted(): List<AlbumEntity>

    /**
     * The search is a substring match through LIKE, which SQLite applies case-insensitively for
     * ASCII. An empty search matches every album, and % or _ inside search act as wildcards.
     */
    @Query("SELECT * FROM albumentity WHERE name LIKE '%' || :search || '%' ORDER BY relevance_date DESC")
    fun getAlbumsByName(search: String): List<AlbumEntity>

    @Query("SELECT * FROM albumentity WHERE name LIKE '%' || :search || '%' ORDER BY relevance_date DESC")
    fun getAlbumsByNameRx(search: String): Single<List<AlbumEntity>>

    /**
     * Because of the extra conditions, an id of '-1' or '-2' finds nothing, and this Single then
     * fails with an error instead of emitting.
     */
    @Query("SELECT * FROM albumentity WHERE externalId = :id AND externalId !='-1' AND externalId !='-2' ORDER BY relevance_date DESC")
    fun getAlbumByIdRx(id: String): Single<AlbumEntity>

    @Query("SELECT * FROM albumentity WHERE externalId = :id AND externalId !='-1' AND externalId !='-2' ORDER BY relevance_date DESC")
    fun getAlbumById(id: String): AlbumEntity

    @Query("DELETE FROM albumentity WHERE externalId!='-1' AND externalId!='-2'")
    fun cleanAlbumTable()

    /**
     * This rewrites the primary key itself. It returns 0 when no album has the old id, and it
     * fails with a constraint error if another album already holds the new id.
     */
    @Query("UPDATE albumentity SET externalId = :externalIdNew WHERE externalId = :externalIdOld")
    fun updateIdForAlbum(externalIdOld: String, externalIdNew: String): Int

    /**
     * Called with only an id, this resets hasNewAssets to 0.
     */
    @Query("UPDATE albumentity SET hasNewAssets = :newItems WHERE externalId = :externalId")
    fun updateNewItemsForAlbum(externalId: String, newItems: Int = 0): Int

    @Query("SELECT * FROM albumentity WHERE externalId!='-1' AND externalId!='-2'")
    fun getAllAlbumsForSync(): List<AlbumEntity>

    @Query("SELECT * FROM albumentity WHERE externalId!='-1' AND externalId!='-2'")
    fun getAllAlbumsForSyncRx(): Flowable<List<AlbumEntity>>

    // Assets
    @Insert
    fun assetInsert(assetEntity: AssetEntity): Long

    /**
     * Unlike the single-asset insert, this replaces rows with a matching id. An asset whose id is
     * null gets a rowid assigned by SQLite, and that rowid is returned in the list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun assetInsert(assetEntities: List<AssetEntity>): List<Long>

    @Update
    fun assetUpdate(assetEntity: AssetEntity): Int

    @Delete
    fun assetDelete(assetEntity: AssetEntity): Int

    @Delete
    fun assetDeleteRx(assetEntities: List<AssetEntity>): Single<Int>

    @Delete
    fun assetDelete(assetEntities: List<AssetEntity>): Int

    @Query("SELECT * FROM assetentity")
    fun getAllAssets(): List<AssetEntity>

    @Query("SELECT * FROM assetentity WHERE externalId IS NOT NULL")
    fun getAllAssetsForSync(): List<AssetEntity>

    @Query("SELECT * FROM assetentity WHERE externalAlbumId = :externalAlbumId AND externalId IS NOT NULL")
    fun getAllAssetsForSyncForAlbum(externalAlbumId: String): List<AssetEntity>

    @Query("SELECT * FROM assetentity WHERE externalAlbumId = :externalAlbumId AND externalId IS NOT NULL")
    fun getAllAssetsForSyncForAlbumRx(externalAlbumId: String): Flowable<List<AssetEntity>>

    @Query("SELECT * FROM assetentity WHERE externalId IS NOT NULL")
    fun getAllAssetsForSyncRx(): Flowable<List<AssetEntity>>

    @Query("SELECT * FROM assetentity")
    fun getAllAssetsRx(): Flowable<List<AssetEntity>>

    @Query("SELECT * FROM assetentity WHERE externalId IS NULL")
    fun getPendingAssets(): List<AssetEntity>

    @Query("SELECT * FROM assetentity WHERE externalId IS NULL")
    fun getPendingAssetsRx(): Flowable<List<AssetEntity>>

    @Query("DELETE FROM assetentity")
    fun cleanAssetsTable()

    @Query("UPDATE assetentity SET externalId = :externalIdNew WHERE externalId = :externalIdOld")
    fun updateIdForAsset(externalIdOld: String, externalIdNew: String): Int

    /**
     * Deletes every row stored under this path, whatever its id, and returns how many were
     * removed.
     */
    @Query("DELETE FROM assetentity WHERE path = :pathStr")
    fun assetsDelete(pathStr: String): Int

    @Query("DELETE FROM assetentity WHERE path IN (:idList)")
    fun assetsDelete(idList: List<String>): Int

    @Query("DELETE FROM assetentity WHERE id = :id")
    fun assetDelete(id: Long): Int

    @Query("DELETE FROM assetentity WHERE externalId = :externalId")
    fun assetsDeleteByExternalId(externalId: String): Int
}
