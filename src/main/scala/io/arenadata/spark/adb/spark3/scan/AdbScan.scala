/*
 * Plans a Spark batch read of one ADB table and reports estimates for it. Building the scan runs
 * JDBC calls to count active primary segments and to pick a partitioner from the partition-column
 * and partition-count options, so the split is fixed once per scan. planInputPartitions turns the
 * partitioner's output into input partitions that carry options, filters, distribution columns and
 * table metadata. When no columns are requested, it makes count-only partitions instead.
 * estimateStatistics reads the row estimate from the database's query plan.
 */
package io.arenadata.spark.adb.spark3.scan

import io.arenadata.spark.adb.domain.entities.options.impl.{GenericConnectorOptions, ReadConnectorOptions}
import io.arenadata.spark.adb.jdbc.service.JdbcService
import org.apache.spark.sql.connector.read.{Batch, InputPartition, PartitionReaderFactory, Scan, Statistics, SupportsReportStatistics}
import io.arenadata.spark.adb.spark3.statistic.AdbStatistic
import io.arenadata.spark.adb.spark3.catalog.identifier.AdbTableIdentifier
import io.arenadata.spark.adb.spark3.dialect.AdbDialect
import io.arenadata.spark.adb.spark3.partition.{AdbCountInputPartition, AdbInputPartition}
import io.arenadata.spark.adb.spark3.partitioning.AdbPartitioner
import io.arenadata.spark.adb.spark3.partitioning.impl._
import io.arenadata.spark.adb.spark3.reader.AdbPartitionReaderFactory
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{DateType, NumericType, StructType, TimestampType}

import java.util.OptionalLong
import scala.collection.mutable.ArrayBuffer
import scala.util.Try

class AdbScan(schema: StructType,
              jdbcService: JdbcService,
              compiledFilters: String,
              genericConnectorOptions: GenericConnectorOptions,
              readConnectorOptions: ReadConnectorOptions) extends Scan with Batch with SupportsReportStatistics with Logging {

  val sparkSession: SparkSession = SparkSession.builder.getOrCreate
  val sparkContext = sparkSession.sparkContext
  val applicationId: String = sparkContext.applicationId

  private val sourceTable: AdbTableIdentifier = AdbTableIdentifier(
    genericConnectorOptions.adbDbSchemaName.value,
    genericConnectorOptions.adbDbTableName.value
  )

  /**
   * Queried eagerly at construction; a zero count is rejected only later, in planInputPartitions.
   */
  val segmentCnt: Int = jdbcService.getAdbActivePrimarySegments.length
  val partitionCnt: Option[Int] = readConnectorOptions.adbPartitionsCount.value

  /**
   * No column and no count splits by segment id. No column with a count hashes row location. A
   * column without a count uses its distinct values. A column with a count splits the column's
   * value range.
   */
  val partitioner: AdbPartitioner = readConnectorOptions.adbTablePartitionColumnName.value match {
    case None =>
      partitionCnt match {
        case None =>
          new AdbSegmentIdColumnPartitioner(segmentCnt)
        case Some(count) =>
          // Joins gp_segment_id with both ctid coordinates as text, so the key is unique per
          // physical row.
          val defaultHashKey = "gp_segment_id::text || '_' || (ctid::text::point)[0]::text || '_' || (ctid::text::point)[1]::text"
          val partitionColumnHash = readConnectorOptions.adbTablePartitionColumnHashFunction
            .value.getOrElse(s"('x'||substr(md5($defaultHashKey),1,16))::bit(64)::bigint")
          // Bounds are taken under the pushed filters whenever there are any, so the ranges cover
          // only rows the scan will read.
          val partitionColumnBounds = compiledFilters.isEmpty match {
            case true => jdbcService.getColumnBounds(sourceTable, partitionColumnHash)
            case false => jdbcService.getColumnBounds(sourceTable, partitionColumnHash, compiledFilters)
          }
          new AdbLongHashPartitioner(partitionColumnHash, partitionColumnBounds, count)
      }
    case Some(columnName) =>
      // The column is looked up in the scan schema first; if absent there, its type comes from the
      // table metadata, using the first returned field.
      val partitionColumn = Try(AdbDialect.getColumn(columnName, schema)).toOption match {
        case Some(column) => column
        case None => jdbcService.getSparkColumnMetadata(sourceTable, columnName).fields(0)
      }

      partitionCnt match {
        case None =>
          val columnValues = compiledFilters.isEmpty match {
            case true => jdbcService.getColumnDistinctValues(sourceTable, columnName)
            case false => jdbcService.getColumnDistinctValues(sourceTable, columnName, compiledFilters)
          }
          new AdbDistinctColumnValuesPartitioner(partitionColumn, columnValues)
        case Some(count) =>
          val partitionColumnBounds = compiledFilters.isEmpty match {
            case true => jdbcService.getColumnBounds(sourceTable, partitionColumn.name)
            case false => jdbcService.getColumnBounds(sourceTable, partitionColumn.name, compiledFilters)
          }

          // Range splitting needs ordered bounds, so only numeric, date and timestamp columns are
          // accepted; any other type fails while the scan is built.
          partitionColumn.dataType match {
            case _: NumericType =>
              new AdbNumericColumnPartitioner(partitionColumn, partitionColumnBounds, count)
            case _: DateType | TimestampType =>
              new AdbDateTimeColumnPartitioner(partitionColumn, partitionColumnBounds, count)
            case _ =>
              throw new RuntimeException(s"Partition column type should be numeric, ${DateType.catalogString} or " +
                s"${TimestampType.catalogString}, but ${partitionColumn.dataType.catalogString} found.")
          }
      }
  }

  override def readSchema(): StructType = schema

  /**
   * The scan is its own Batch.
   */
  override def toBatch(): Batch = this

  override def planInputPartitions(): Array[InputPartition] = {
    if (segmentCnt == 0) throw new RuntimeException("Cannot find adb active primary segments")

    val partitions = partitioner.generatePartitions()
    val targetTableDistribution: List[String] = this.getTargetTableDistribution
    val tableMeta = jdbcService.getAdbTableMetadata(sourceTable)

    // An empty read schema means Spark needs only a row count, so no rows are fetched.
    if (readSchema.nonEmpty) {
      partitions.map(part => AdbInputPartition(
        genericConnectorOptions = genericConnectorOptions,
        schema = readSchema,
        applicationId = applicationId,
        compiledFilters = compiledFilters,
        targetTableDistribution = targetTableDistribution,
        sourceTableMetadata = tableMeta,
        partition = part
      ))
    } else { // empty schema for optimizing "select count" queries
      val count = compiledFilters.isEmpty match {
        case true => jdbcService.getCount(sourceTable)
        case false => jdbcService.getCount(sourceTable, compiledFilters)
      }

      // For a count of 10 over 3 segments, this makes three partitions of 3 and a last one of 1.
      // That is always segmentCnt + 1 partitions, and the last may hold 0.
      val numPerSegment = count / segmentCnt
      val numLastSegment = count % segmentCnt

      val inputPartitionList = ArrayBuffer.empty[InputPartition]

      for (_ <- 0 until segmentCnt) inputPartitionList.addOne(new AdbCountInputPartition(numPerSegment))
      inputPartitionList.addOne(new AdbCountInputPartition(numLastSegment))

      inputPartitionList.toArray
    }
  }

  private def getTargetTableDistribution: List[String] = {
    jdbcService.getDistributionColumns(sourceTable) match {
      // Distribution columns are kept only if every one appears in the read schema, compared
      // case-insensitively; otherwise an empty list is passed on.
      case Some(columns) if columns.map(_.toLowerCase()).forall(readSchema.fields.map(_.name.toLowerCase()).contains) => columns
      case _ => List()
    }
  }

  override def createReaderFactory(): PartitionReaderFactory = new AdbPartitionReaderFactory

  override def estimateStatistics(): Statistics = {
    val queryPlan = compiledFilters.isEmpty match {
      case true => jdbcService.getQueryPlan(sourceTable, readSchema.map(_.name).toList)
      case false => jdbcService.getQueryPlan(sourceTable, readSchema.map(_.name).toList, compiledFilters)
    }
    queryPlan match {
      case Some(x) if x.nonEmpty =>
        // Expects the plan to hold a "Plan" map with a numeric "Plan Rows". Any missing key or
        // wrong type leaves both estimates empty.
        val (numRows, sizeInBytes) = Try(x("Plan").asInstanceOf[Map[String, Any]]("Plan Rows").asInstanceOf[Number].longValue()).toOption match {
          // Size is the schema's default row size times rows: 1000 rows at 16 bytes gives 16000.
          case Some(rows) => (OptionalLong.of(rows), OptionalLong.of(readSchema.defaultSize * rows))
          case _ => (OptionalLong.empty(), OptionalLong.empty())
        }
        new AdbStatistic(sizeInBytes, numRows)
      case _ => new AdbStatistic(OptionalLong.empty(), OptionalLong.empty())
    }
  }
}
