/*
 * Runs the connector's SQL on a HikariCP pool made from a JdbcContext: the catalog and planning
 * queries of a scan, and the statements of the gpfdist external tables. Values go in as parameters;
 * pushed filters come already compiled to SQL. In debug mode each statement is logged.
 */
package io.arenadata.spark.adb.jdbc.service

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import io.arenadata.spark.adb.jdbc.context.JdbcContext
import io.arenadata.spark.adb.spark3.catalog.identifier.AdbTableIdentifier
import io.arenadata.spark.adb.spark3.dialect.AdbDialect
import org.apache.spark.internal.Logging
import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils
import org.apache.spark.sql.types.StructType
import org.json4s.jackson.JsonMethods

import java.sql.{PreparedStatement, ResultSet}

class JdbcService(jdbcContext: JdbcContext) extends AutoCloseable with Logging {

  private val dataSource = {
    val config = new HikariConfig()
    config.setJdbcUrl(jdbcContext.adbJdbcConnectionString.value)
    config.setDriverClassName(jdbcContext.adbJdbcDriverName.value)
    config.setUsername(jdbcContext.adbUserName.value)
    config.setPassword(jdbcContext.adbUserPassword.value)
    config.setMaximumPoolSize(jdbcContext.jdbcMaximumPoolSize.value)
    config.setIdleTimeout(jdbcContext.jdbcIdleTimeoutMs.value)
    config.setMinimumIdle(jdbcContext.jdbcMinimumIdle.value)
    new HikariDataSource(config)
  }

  private def withStatement[T](sql: String, parameters: Seq[Any])(f: PreparedStatement => T): T = {
    if (jdbcContext.debugMode.value) logInfo(s"SQL: $sql; parameters: ${parameters.mkString(", ")}")
    val connection = dataSource.getConnection
    try {
      val statement = connection.prepareStatement(sql)
      parameters.zipWithIndex.foreach { case (value, i) => statement.setObject(i + 1, value) }
      f(statement)
    } finally connection.close()
  }

  private def query[T](sql: String, parameters: Seq[Any] = Nil)(row: ResultSet => T): List[T] =
    withStatement(sql, parameters) { statement =>
      val resultSet = statement.executeQuery()
      Iterator.continually(resultSet).takeWhile(_.next()).map(row).toList
    }

  private def where(filters: String): String = if (filters.isEmpty) "" else s" WHERE $filters"

  def execute(sql: String, parameters: Seq[Any] = Nil): Int = withStatement(sql, parameters)(_.executeUpdate())

  def getAdbActivePrimarySegments: List[Int] =
    query("SELECT content FROM gp_segment_configuration WHERE role = 'p' AND status = 'u' AND content >= 0 ORDER BY content")(_.getInt(1))

  // None when the table holds no row, or no non-NULL value of the expression.
  def getColumnBounds(table: AdbTableIdentifier, column: String, filters: String = ""): Option[(Any, Any)] =
    query(s"SELECT min($column), max($column) FROM $table${where(filters)}")(r => (r.getObject(1), r.getObject(2)))
      .find(_._1 != null)

  // Every column is nullable, so that the database, not Spark, judges a write.
  def getSparkColumnMetadata(table: AdbTableIdentifier, columns: String = "*"): StructType =
    withStatement(s"SELECT $columns FROM $table WHERE 1 = 0", Nil) { statement =>
      JdbcUtils.getSchema(statement.executeQuery(), AdbDialect, alwaysNullable = true, isTimestampNTZ = false)
    }

  def getColumnDistinctValues(table: AdbTableIdentifier, column: String, filters: String = ""): List[Any] =
    query(s"SELECT DISTINCT $column FROM $table${where(filters)}")(_.getObject(1))

  // Column names and database types, in the table's order.
  def getAdbTableMetadata(table: AdbTableIdentifier): List[(String, String)] =
    query("SELECT attname, format_type(atttypid, atttypmod) FROM pg_attribute " +
      "WHERE attrelid = ?::regclass AND attnum > 0 AND NOT attisdropped ORDER BY attnum", Seq(table.toString)) { r =>
      (r.getString(1), r.getString(2))
    }

  def getCount(table: AdbTableIdentifier, filters: String = ""): Long =
    query(s"SELECT count(*) FROM $table${where(filters)}")(_.getLong(1)).head

  // None for a randomly distributed table or one without a policy.
  def getDistributionColumns(table: AdbTableIdentifier): Option[List[String]] =
    query("SELECT a.attname FROM gp_distribution_policy p, unnest(p.distkey) WITH ORDINALITY k(attnum, n), pg_attribute a " +
      "WHERE p.localoid = ?::regclass AND a.attrelid = p.localoid AND a.attnum = k.attnum ORDER BY k.n", Seq(table.toString))(_.getString(1)) match {
      case Nil => None
      case columns => Some(columns)
    }

  // The first element of EXPLAIN (FORMAT JSON), which holds the "Plan".
  def getQueryPlan(table: AdbTableIdentifier, columns: List[String], filters: String = ""): Option[Map[String, Any]] =
    query(s"EXPLAIN (FORMAT JSON) SELECT ${columns.map(AdbDialect.quoteIdentifier).mkString(", ")} FROM $table${where(filters)}")(_.getString(1))
      .flatMap(JsonMethods.parse(_).values.asInstanceOf[List[Map[String, Any]]]).headOption

  override def close(): Unit = dataSource.close()
}
