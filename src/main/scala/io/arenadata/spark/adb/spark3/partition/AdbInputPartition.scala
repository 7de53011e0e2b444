/*
 * The input partitions of a scan: one that reads its rows through gpfdist, and one that only hands
 * out a count of empty rows.
 */
package io.arenadata.spark.adb.spark3.partition

import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions
import io.arenadata.spark.adb.spark3.partitioning.AdbPartition
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.types.StructType

case class AdbInputPartition(genericConnectorOptions: GenericConnectorOptions,
                             schema: StructType,
                             applicationId: String,
                             compiledFilters: String,
                             targetTableDistribution: List[String],
                             sourceTableMetadata: List[(String, String)],
                             partition: AdbPartition) extends InputPartition

class AdbCountInputPartition(val count: Long) extends InputPartition
