/*
 * The data source's start, registered under the short name "adb": infers the table's schema over
 * JDBC and hands out the AdbTable that holds the options.
 */
package io.arenadata.spark.adb.spark3

import io.arenadata.spark.adb.domain.entities.options.impl.{GenericConnectorOptions, ReadConnectorOptions, WriteConnectorOptions}
import io.arenadata.spark.adb.jdbc.context.JdbcContext
import io.arenadata.spark.adb.jdbc.service.JdbcService
import io.arenadata.spark.adb.spark3.catalog.identifier.AdbTableIdentifier
import io.arenadata.spark.adb.spark3.context.AdbTableContext
import io.arenadata.spark.adb.spark3.table.AdbTable
import org.apache.spark.sql.connector.catalog.{Table, TableProvider}
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.sources.DataSourceRegister
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

/**
 * Spark finds this provider through the short name "adb". When the user gives no schema,
 * inferSchema supplies it, and getTable then receives that schema.
 */
class AdbTableProvider extends TableProvider with DataSourceRegister {

  override def shortName(): String = "adb"

  /**
   * Opens a pool for this one call only and closes it in the finally block, even when the query
   * fails. The schema comes from a SELECT that matches no rows, so only result metadata is read,
   * and every field is marked nullable.
   */
  override def inferSchema(options: CaseInsensitiveStringMap): StructType = {
    val genericOptions = GenericConnectorOptions(options)
    val jdbcService = new JdbcService(JdbcContext(genericOptions))
    try jdbcService.getSparkColumnMetadata(
      AdbTableIdentifier(genericOptions.adbDbSchemaName.value, genericOptions.adbDbTableName.value))
    finally jdbcService.close()
  }

  /**
   * The partitioning argument is ignored. Parsing the options again here means a missing required
   * key fails at this point too, as an IllegalArgumentException.
   */
  override def getTable(schema: StructType, partitioning: Array[Transform], properties: java.util.Map[String, String]): Table = {
    // Wrapping the properties makes lookups case-insensitive, matching the map that inferSchema
    // received.
    val options = new CaseInsensitiveStringMap(properties)
    new AdbTable(schema, AdbTableContext(GenericConnectorOptions(options), ReadConnectorOptions(options), WriteConnectorOptions(options)))
  }
}
