/*
 * The connector's option values, one small type each, so that a value cannot be passed for another.
 * Each holds the parsed option in `value`; an option that may be left out holds an Option.
 */
package io.arenadata.spark.adb.domain.entities.options.impl

import org.apache.spark.sql.util.CaseInsensitiveStringMap

object Options {

  case class AdbJdbcConnectionString(value: String)

  case class AdbJdbcDriverName(value: String)

  case class AdbUserName(value: String)

  case class AdbUserPassword(value: String)

  case class JdbcMaximumPoolSize(value: Int)

  case class JdbcIdleTimeoutMs(value: Long)

  case class JdbcMinimumIdle(value: Int)

  case class DebugMode(value: Boolean)

  case class AdbDbSchemaName(value: String)

  case class AdbDbTableName(value: String)

  case class AdbPartitionsCount(value: Option[Int])

  case class AdbTablePartitionColumnName(value: Option[String])

  case class AdbTablePartitionColumnHashFunction(value: Option[String])

  // A required option that is missing fails with a message that names its key.
  def required(options: CaseInsensitiveStringMap, key: String): String =
    Option(options.get(key)).getOrElse(throw new IllegalArgumentException(s"Option '$key' is required"))

  def optional(options: CaseInsensitiveStringMap, key: String): Option[String] = Option(options.get(key))
}
