/*
 * One ADB table as Spark sees it: its schema and options, read and appended in batches.
 */
package io.arenadata.spark.adb.spark3.table

import io.arenadata.spark.adb.spark3.catalog.identifier.AdbTableIdentifier
import io.arenadata.spark.adb.spark3.context.AdbTableContext
import io.arenadata.spark.adb.spark3.scan.AdbScanBuilder
import io.arenadata.spark.adb.spark3.writer.AdbBatchWrite
import org.apache.spark.sql.connector.catalog.{SupportsRead, SupportsWrite, TableCapability}
import org.apache.spark.sql.connector.read.ScanBuilder
import org.apache.spark.sql.connector.write.{LogicalWriteInfo, WriteBuilder}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

import scala.jdk.CollectionConverters._

/**
 * tableSchema is the schema that getTable received, either inferred from the database or given by
 * the user.
 */
class AdbTable(tableSchema: StructType, context: AdbTableContext) extends SupportsRead with SupportsWrite {

  /**
   * The schema-qualified name, as AdbTableIdentifier prints it.
   */
  override def name(): String = AdbTableIdentifier(context.genericConnectorOptions.adbDbSchemaName.value,
    context.genericConnectorOptions.adbDbTableName.value).toString

  override def schema(): StructType = tableSchema

  /**
   * Declares only batch read and batch write; without truncate or overwrite capabilities, a write
   * can only append.
   */
  override def capabilities(): java.util.Set[TableCapability] =
    Set(TableCapability.BATCH_READ, TableCapability.BATCH_WRITE).asJava

  /**
   * The per-read options are ignored, and the context built with the table is used instead.
   */
  override def newScanBuilder(options: CaseInsensitiveStringMap): ScanBuilder = new AdbScanBuilder(tableSchema, context)

  /**
   * info.schema() is the incoming DataFrame's schema, which the writer uses to render rows; it can
   * differ from tableSchema.
   */
  override def newWriteBuilder(info: LogicalWriteInfo): WriteBuilder = new AdbBatchWrite(context, info.schema())
}
