/*
 * The three option sets of a table, each made from the data source's options: the connection and
 * table (generic), the partitioning of a read, and the write, which reads no option yet.
 */
package io.arenadata.spark.adb.domain.entities.options.impl

import io.arenadata.spark.adb.domain.entities.options.impl.Options._
import org.apache.spark.sql.util.CaseInsensitiveStringMap

/**
 * Connection, pool and table settings that every read and write needs; a JdbcContext is built from
 * them for JdbcService, and the schema and table names form the AdbTableIdentifier.
 */
case class GenericConnectorOptions(adbJdbcConnectionString: AdbJdbcConnectionString,
                                   adbJdbcDriverName: AdbJdbcDriverName,
                                   adbUserName: AdbUserName,
                                   adbUserPassword: AdbUserPassword,
                                   jdbcMaximumPoolSize: JdbcMaximumPoolSize,
                                   jdbcIdleTimeoutMs: JdbcIdleTimeoutMs,
                                   jdbcMinimumIdle: JdbcMinimumIdle,
                                   debugMode: DebugMode,
                                   adbDbSchemaName: AdbDbSchemaName,
                                   adbDbTableName: AdbDbTableName)

object GenericConnectorOptions {
  /**
   * Keys match case-insensitively, so "URL" finds "url". A missing "url", "user" or "table" throws
   * IllegalArgumentException naming the key. The other keys fall back to defaults: the PostgreSQL
   * driver, a pool of at most 2 connections, a 60000 ms idle timeout, 0 idle connections, debug
   * off and schema "public". A pool value that is not a number throws NumberFormatException from
   * toInt or toLong. "debug" accepts true or false in any case, and any other text throws
   * IllegalArgumentException.
   */
  def apply(options: CaseInsensitiveStringMap): GenericConnectorOptions = GenericConnectorOptions(
    AdbJdbcConnectionString(required(options, "url")),
    AdbJdbcDriverName(optional(options, "driver").getOrElse("org.postgresql.Driver")),
    AdbUserName(required(options, "user")),
    AdbUserPassword(optional(options, "password").getOrElse("")),
    JdbcMaximumPoolSize(optional(options, "pool.maxSize").fold(2)(_.toInt)),
    JdbcIdleTimeoutMs(optional(options, "pool.idleTimeoutMs").fold(60000L)(_.toLong)),
    JdbcMinimumIdle(optional(options, "pool.minIdle").fold(0)(_.toInt)),
    DebugMode(optional(options, "debug").exists(_.toBoolean)),
    AdbDbSchemaName(optional(options, "schema").getOrElse("public")),
    AdbDbTableName(required(options, "table"))
  )
}

/**
 * Partitioning hints for a read; each stays None unless its option is set.
 */
case class ReadConnectorOptions(adbPartitionsCount: AdbPartitionsCount,
                                adbTablePartitionColumnName: AdbTablePartitionColumnName,
                                adbTablePartitionColumnHashFunction: AdbTablePartitionColumnHashFunction)

object ReadConnectorOptions {
  /**
   * "partition.count" is parsed as an Int when present, and a non-number throws here. The column
   * name and hash function are kept as the raw text given, and nothing here checks them.
   */
  def apply(options: CaseInsensitiveStringMap): ReadConnectorOptions = ReadConnectorOptions(
    AdbPartitionsCount(optional(options, "partition.count").map(_.toInt)),
    AdbTablePartitionColumnName(optional(options, "partition.column")),
    AdbTablePartitionColumnHashFunction(optional(options, "partition.hashFunction"))
  )
}

/**
 * Has no fields, so that a table context has a write part like its other two parts.
 */
case class WriteConnectorOptions()

object WriteConnectorOptions {
  /**
   * The options are accepted but none of them are read.
   */
  def apply(options: CaseInsensitiveStringMap): WriteConnectorOptions = WriteConnectorOptions()
}
