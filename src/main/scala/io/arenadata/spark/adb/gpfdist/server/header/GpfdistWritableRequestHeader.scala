/*
 * Turns a map of gpfdist write-request header names to string values into a typed, immutable
 * header record. The companion's apply reads each header, parses numbers and flags, and passes all
 * the results to the case-class constructor. Some headers are required and raise an exception when
 * absent or malformed. Optional ones become None instead.
 */
package io.arenadata.spark.adb.gpfdist.server.header

import scala.collection.mutable
import scala.util.Try

/**
 * Partially extracted headers for WriteRequest from gpfdist
 */
final case class GpfdistWritableRequestHeader(transactionId: String,
                                              commandId: String,
                                              scanId: String,
                                              segmentId: Option[Int],
                                              segmentsCount: Option[Int],
                                              lineDelimiterLength: Option[Int],

                                              gpProtocol: Short,
                                              gpProtocolVersion: Option[String],
                                              gpSequence: Int,
                                              isLastChunk: Option[Boolean],
                                              gpDatabase: Option[String],
                                              isDataChunk: Option[Boolean]) {
  /**
   * Prints every field in one line, in declaration order, for logging.
   */
  override def toString: String =
    s"GpfdistWritableRequestHeader(" +
      s"transactionId:$transactionId," +
      s"commandId:$commandId," +
      s"sessionId:$scanId," +
      s"segmentId:$segmentId," +
      s"segmentsCount:$segmentsCount," +
      s"lineDelimiterLength:$lineDelimiterLength," +
      s"gpProtocol:$gpProtocol," +
      s"gpProtocolVersion:$gpProtocolVersion," +
      s"gpSequence:$gpSequence," +
      s"isLastChunk:$isLastChunk," +
      s"gpDatabase:$gpDatabase," +
      s"isDataChunk:$isDataChunk)"
}

object GpfdistWritableRequestHeader {

  /**
   * Lookups are exact-key on the given map, so header names must match this casing. A missing
   * X-GP-XID, X-GP-CID, X-GP-SN, X-GP-PROTO or X-GP-SEQ throws NoSuchElementException.
   */
  def apply(values: mutable.Map[String, String]): GpfdistWritableRequestHeader = {
    val transactionId = values("X-GP-XID")
    val commandId = values("X-GP-CID")
    val scanId = values("X-GP-SN")
    // An absent or non-numeric value becomes None rather than failing, so "abc" gives None and "3"
    // gives Some(3).
    val segmentId = values.get("X-GP-SEGMENT-ID") match {
      case Some(value) => Try(value.toInt).toOption
      case None => None
    }
    val segmentsCount = values.get("X-GP-SEGMENT-COUNT") match {
      case Some(value) => Try(value.toInt).toOption
      case None => None
    }
    val lineDelimiterLength = values.get("X-GP-LINE-DELIM-LENGTH") match {
      case Some(value) => Try(value.toInt).toOption
      case None => None
    }

    // Unlike the optional fields, a non-numeric or out-of-range value throws NumberFormatException
    // here. For example, "70000" overflows Short.
    val gpProtocol = values("X-GP-PROTO").toShort
    val gpProtocolVersion = values.get("X-GPFDIST-VERSION")
    val gpSequence = values("X-GP-SEQ").toInt
    // Numeric flags are checked first. Any other value goes through toBoolean, which accepts
    // "true" or "false" in any case, so "TRUE" gives Some(true) and "yes" gives None.
    val isLastChunk = values.get("X-GP-DONE") match {
      case Some("1") => Some(true)
      case Some("0") => Some(false)
      case Some(value) => Try(value.toBoolean).toOption
      case None => None
    }
    val gpDatabase = values.get("X-GP-DATABASE")
    // Only the exact value "100-continue" yields Some(true). Anything else, including an absent
    // header, yields None, never Some(false).
    val isDataChunk = values.get("expect") match {
      case Some("100-continue") => Some(true)
      case _ => None
    }

    GpfdistWritableRequestHeader(transactionId, commandId, scanId, segmentId, segmentsCount, lineDelimiterLength,
      gpProtocol, gpProtocolVersion, gpSequence, isLastChunk, gpDatabase, isDataChunk)
  }
}
