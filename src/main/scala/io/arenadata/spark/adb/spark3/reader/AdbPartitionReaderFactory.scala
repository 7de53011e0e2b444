/*
 * Makes the reader of each input partition: gpfdist for a data partition, and that many empty rows
 * for a count partition.
 */
package io.arenadata.spark.adb.spark3.reader

import io.arenadata.spark.adb.spark3.partition.{AdbCountInputPartition, AdbInputPartition}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.{InputPartition, PartitionReader, PartitionReaderFactory}

class AdbPartitionReaderFactory extends PartitionReaderFactory {
  override def createReader(partition: InputPartition): PartitionReader[InternalRow] = partition match {
    case x: AdbCountInputPartition => new AdbCountPartitionReader(x.count)
    case x: AdbInputPartition => new AdbPartitionReader(x)
  }
}

class AdbCountPartitionReader(count: Long) extends PartitionReader[InternalRow] {
  private var left = count

  override def next(): Boolean = {
    left -= 1
    left >= 0
  }

  override def get(): InternalRow = InternalRow.empty

  override def close(): Unit = ()
}
