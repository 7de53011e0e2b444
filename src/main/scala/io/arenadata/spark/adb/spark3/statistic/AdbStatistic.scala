/*
 * The estimates of a scan: size in bytes and row count, each empty when unknown.
 */
package io.arenadata.spark.adb.spark3.statistic

import org.apache.spark.sql.connector.read.Statistics

import java.util.OptionalLong

class AdbStatistic(override val sizeInBytes: OptionalLong, override val numRows: OptionalLong) extends Statistics
