/*
 * Splits a table into partitions, each a SQL condition with its parameters; every row of the table
 * falls in exactly one of them. The companion builds the ranges that the range partitioners share.
 */
package io.arenadata.spark.adb.spark3.partitioning

case class AdbPartition(clause: String, parameters: Seq[Any])

trait AdbPartitioner {
  def generatePartitions(): Array[AdbPartition]
}

object AdbPartitioner {

  /**
   * Ranges of the expression cut at the ascending boundaries; the first range also takes NULLs. No
   * boundary (no value to split) gives one partition of all rows.
   */
  def ranges(expression: String, boundaries: Seq[Any]): Array[AdbPartition] = boundaries match {
    case Seq() => Array(AdbPartition("1 = 1", Nil))
    case _ =>
      val middle = boundaries.sliding(2).collect { case Seq(a, b) => AdbPartition(s"($expression) >= ? AND ($expression) < ?", Seq(a, b)) }
      (AdbPartition(s"($expression) < ? OR ($expression) IS NULL", Seq(boundaries.head)) +: middle.toSeq :+
        AdbPartition(s"($expression) >= ?", Seq(boundaries.last))).toArray
  }

  /**
   * count - 1 boundaries spread evenly between the bounds, without repeats.
   */
  def boundaries(lower: BigDecimal, upper: BigDecimal, count: Int): Seq[BigDecimal] =
    (1 until count).map(i => lower + (upper - lower) * i / count).distinct
}
