/*
 * Collects a connector's JDBC connection, pooling and debug settings into one immutable value. The
 * companion's apply builds it from the generic connector options.
 */
package io.arenadata.spark.adb.jdbc.context

import io.arenadata.spark.adb.domain.entities.options.impl.Options._
import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions

case class JdbcContext(adbJdbcConnectionString: AdbJdbcConnectionString,
                       adbJdbcDriverName: AdbJdbcDriverName,
                       adbUserName: AdbUserName,
                       adbUserPassword: AdbUserPassword,
                       jdbcMaximumPoolSize: JdbcMaximumPoolSize,
                       jdbcIdleTimeoutMs: JdbcIdleTimeoutMs,
                       jdbcMinimumIdle: JdbcMinimumIdle,
                       debugMode: DebugMode)
object JdbcContext {
  /**
   * Copies each field from the option of the same name, with no defaults or checks. Whatever
   * values the options hold pass through unchanged. The synthesized eight-argument apply stays
   * available alongside this one.
   */
  def apply(options: GenericConnectorOptions): JdbcContext = new JdbcContext(
    adbJdbcConnectionString = options.adbJdbcConnectionString,
    adbJdbcDriverName = options.adbJdbcDriverName,
    adbUserName = options.adbUserName,
    adbUserPassword = options.adbUserPassword,
    jdbcMaximumPoolSize = options.jdbcMaximumPoolSize,
    jdbcIdleTimeoutMs = options.jdbcIdleTimeoutMs,
    jdbcMinimumIdle = options.jdbcMinimumIdle,
    debugMode = options.debugMode
  )

}
