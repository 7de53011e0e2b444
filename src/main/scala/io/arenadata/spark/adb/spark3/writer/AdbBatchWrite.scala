/*
 * The append of a DataFrame to an ADB table: its own write builder, write and batch write, which
 * hands each task an AdbDataWriter. Tasks commit their rows to the table on their own, so the job's
 * commit and abort have nothing left to do.
 */
package io.arenadata.spark.adb.spark3.writer

import io.arenadata.spark.adb.spark3.context.AdbTableContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.write._
import org.apache.spark.sql.types.StructType

class AdbBatchWrite(context: AdbTableContext, schema: StructType) extends WriteBuilder with Write with BatchWrite {

  override def build(): Write = this

  override def toBatch: BatchWrite = this

  override def createBatchWriterFactory(info: PhysicalWriteInfo): DataWriterFactory =
    AdbDataWriterFactory(context, schema, SparkSession.active.sparkContext.applicationId)

  override def commit(messages: Array[WriterCommitMessage]): Unit = ()

  override def abort(messages: Array[WriterCommitMessage]): Unit = ()
}

case class AdbDataWriterFactory(context: AdbTableContext, schema: StructType, applicationId: String) extends DataWriterFactory {
  override def createWriter(partitionId: Int, taskId: Long): DataWriter[InternalRow] =
    new AdbDataWriter(context, schema, applicationId, partitionId, taskId)
}
