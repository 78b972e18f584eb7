/*
 * Lets Room store Date values as epoch milliseconds in a nullable integer column, with null
 * mapping to null in both directions.
 */
package com.branedor.camera.model.db.dao

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time
}
