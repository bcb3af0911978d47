/*
 * Reads a SQLite file through the bundled driver, opened read-only, and turns each result row into
 * a map from column name to value. One connection is opened on the first call to openConnection or
 * query and then reused. Once closed is set, openConnection throws IndexUnavailable instead of
 * reopening the file. Both methods lock on the instance, so queries on one StudyDb run one at a
 * time.
 */
package com.jalrafen.audiobible.data.search

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.driver.bundled.SQLITE_OPEN_READONLY

/**
 * Read-only handle to a SQLite database opened through the bundled driver.
 * The connection is opened lazily on first use.
 */
class StudyDb(private val path: String) {
    private val driver = BundledSQLiteDriver()

    internal var connection: SQLiteConnection? = null
    internal var closed = false

    @Synchronized
    fun openConnection(): SQLiteConnection {
        if (closed) {
            throw SearchException.IndexUnavailable("index unavailable: database closed: $path")
        }
        // If a connection is cached it is returned; otherwise the first call opens one and stores
        // it for later calls.
        val conn = connection ?: driver.open(path, SQLITE_OPEN_READONLY).also {
            connection = it
        }
        return conn
    }

    @Synchronized
    fun query(sql: String, args: List<Any?> = emptyList()): ArrayList<Row> {
        // This is the same monitor that query already holds, and JVM monitors are reentrant, so
        // the nested call does not block.
        val statement = openConnection().prepare(sql)
        try {
            statement.bindAll(args)
            val colCount = statement.getColumnCount()
            // Names are read once, before stepping. If two columns share a name, each row map
            // keeps only the later column's value.
            val names = (0 until colCount).map { statement.getColumnName(it) }
            val rows = ArrayList<Row>()
            while (statement.step()) {
                val map = HashMap<String, Any?>(colCount)
                for (i in 0 until colCount) {
                    // SQLite column type codes: 1 INTEGER, 2 FLOAT, 5 NULL.
                    map[names[i]] = when (statement.getColumnType(i)) {
                        1 -> statement.getLong(i)
                        2 -> statement.getDouble(i)
                        5 -> null
                        else -> statement.getText(i)
                    }
                }
                rows += Row(map)
            }
            return rows
        } finally {
            // The statement is closed even when binding or stepping throws, but the connection
            // stays open for the next query.
            statement.close()
        }
    }

    class Row(internal val values: HashMap<String, Any?>) {
        /**
         * Only values stored as Long give an Int, converted with toInt; a FLOAT, text or absent
         * column gives null.
         */
        fun getInt(column: String): Int? = (values[column] as? Long)?.toInt()
        fun getString(column: String): String? = values[column] as? String
    }

    companion object {
        private fun SQLiteStatement.bindAll(args: List<Any?>) {
            args.forEachIndexed { i, value ->
                val index = i + 1
                when (value) {
                    null -> bindNull(index)
                    is String -> bindText(index, value)
                    is Int -> bindInt(index, value)
                    is Long -> bindLong(index, value)
                    is Double -> bindDouble(index, value)
                    else -> bindText(index, value.toString())
                }
            }
        }
    }
}
