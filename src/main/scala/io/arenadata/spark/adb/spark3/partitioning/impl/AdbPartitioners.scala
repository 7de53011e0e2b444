/*
 * The five ways to split a table: by segment, by ranges of a 64-bit hash of the row, by the
 * distinct values of a column, and by ranges of a numeric or of a date or timestamp column.
 */
package io.arenadata.spark.adb.spark3.partitioning.impl

import io.arenadata.spark.adb.spark3.partitioning.{AdbPartition, AdbPartitioner}
import io.arenadata.spark.adb.spark3.partitioning.AdbPartitioner.{boundaries, ranges}
import org.apache.spark.sql.types.{DateType, StructField}

import java.sql.{Date, Timestamp}

/**
 * One partition per segment number from 0 to segmentCount - 1. For example, 3 gives gp_segment_id
 * = 0, = 1 and = 2. A count of 0 gives no partitions.
 */
class AdbSegmentIdColumnPartitioner(segmentCount: Int) extends AdbPartitioner {
  override def generatePartitions(): Array[AdbPartition] =
    Array.tabulate(segmentCount)(segment => AdbPartition("gp_segment_id = ?", Seq(segment)))
}

/**
 * Bounds are the min and max of the hash expression. Only a pair of Numbers is split; None or any
 * other pair gives the single all-rows partition. For example, bounds (0, 10) with count 4 give
 * boundaries 2.5, 5 and 7.5, which toLong truncates to 2, 5 and 7.
 */
class AdbLongHashPartitioner(hashExpression: String, bounds: Option[(Any, Any)], count: Int) extends AdbPartitioner {
  override def generatePartitions(): Array[AdbPartition] = ranges(hashExpression, bounds match {
    case Some((lower: Number, upper: Number)) => boundaries(lower.longValue, upper.longValue, count).map(_.toLong)
    case _ => Nil
  })
}

/**
 * One partition per distinct value. A null value becomes IS NULL, because "= ?" with a null
 * parameter matches no row.
 */
class AdbDistinctColumnValuesPartitioner(column: StructField, values: List[Any]) extends AdbPartitioner {
  override def generatePartitions(): Array[AdbPartition] = values.map {
    case null => AdbPartition(s"${column.name} IS NULL", Nil)
    case value => AdbPartition(s"${column.name} = ?", Seq(value))
  }.toArray
}

/**
 * Bounds are read through toString, so any numeric JDBC value works. Boundaries are passed as
 * java.math.BigDecimal parameters; for example, (1, 9) with count 2 gives a single boundary of 5.
 */
class AdbNumericColumnPartitioner(column: StructField, bounds: Option[(Any, Any)], count: Int) extends AdbPartitioner {
  override def generatePartitions(): Array[AdbPartition] = ranges(column.name, bounds match {
    case Some((lower, upper)) => boundaries(BigDecimal(lower.toString), BigDecimal(upper.toString), count).map(_.bigDecimal)
    case None => Nil
  })
}

/**
 * Splits on epoch milliseconds. Truncating to whole milliseconds can repeat a boundary, hence the
 * second distinct. A DateType column gets java.sql.Date boundaries and every other type gets
 * Timestamp. Bounds that are not java.util.Date give one partition.
 */
class AdbDateTimeColumnPartitioner(column: StructField, bounds: Option[(Any, Any)], count: Int) extends AdbPartitioner {
  override def generatePartitions(): Array[AdbPartition] = ranges(column.name, bounds match {
    case Some((lower: java.util.Date, upper: java.util.Date)) =>
      boundaries(lower.getTime, upper.getTime, count).map(_.toLong).distinct.map(ms => column.dataType match {
        case DateType => new Date(ms)
        case _ => new Timestamp(ms)
      })
    case _ => Nil
  })
}
