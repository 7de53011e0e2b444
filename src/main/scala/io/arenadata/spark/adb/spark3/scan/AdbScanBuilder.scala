/*
 * Builds the AdbScan of a read: keeps the columns that the query needs, and takes every filter that
 * AdbDialect compiles to SQL; the others stay with Spark.
 */
package io.arenadata.spark.adb.spark3.scan

import io.arenadata.spark.adb.jdbc.context.JdbcContext
import io.arenadata.spark.adb.jdbc.service.JdbcService
import io.arenadata.spark.adb.spark3.context.AdbTableContext
import io.arenadata.spark.adb.spark3.dialect.AdbDialect
import org.apache.spark.sql.connector.expressions.filter.Predicate
import org.apache.spark.sql.connector.read.{Scan, ScanBuilder, SupportsPushDownRequiredColumns, SupportsPushDownV2Filters}
import org.apache.spark.sql.types.StructType

/**
 * Spark calls pushPredicates and pruneColumns before build, so build uses whatever those calls
 * left in the two fields.
 */
class AdbScanBuilder(schema: StructType, context: AdbTableContext) extends ScanBuilder
  with SupportsPushDownRequiredColumns with SupportsPushDownV2Filters {

  private var requiredSchema = schema
  /**
   * Each pushed predicate paired with its compiled SQL.
   */
  private var compiled = Array.empty[(Predicate, String)]

  override def pruneColumns(requiredSchema: StructType): Unit = this.requiredSchema = requiredSchema

  /**
   * Predicates that AdbDialect cannot compile are returned, so Spark evaluates them after the
   * scan. Each call replaces the earlier compiled set.
   */
  override def pushPredicates(predicates: Array[Predicate]): Array[Predicate] = {
    val all = predicates.map(predicate => predicate -> AdbDialect.compileExpression(predicate))
    compiled = all.collect { case (predicate, Some(sql)) => predicate -> sql }
    all.collect { case (predicate, None) => predicate }
  }

  override def pushedPredicates(): Array[Predicate] = compiled.map(_._1)

  /**
   * Each SQL fragment is parenthesised and joined with AND, and no fragments give an empty string,
   * which JdbcService turns into no WHERE clause. The new JdbcService is handed to the scan.
   */
  override def build(): Scan = new AdbScan(requiredSchema,
    new JdbcService(JdbcContext(context.genericConnectorOptions)),
    compiled.map(x => s"(${x._2})").mkString(" AND "),
    context.genericConnectorOptions,
    context.readConnectorOptions)
}
