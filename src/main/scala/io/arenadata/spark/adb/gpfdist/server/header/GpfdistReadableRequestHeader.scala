/*
 * Turns the header fields of an incoming gpfdist read request into a typed value. The companion's
 * apply takes a map of header names to string values and fills the case class. Four headers are
 * required, and a missing or malformed one there aborts construction. All other fields are
 * optional and become None when absent or unparseable.
 */
package io.arenadata.spark.adb.gpfdist.server.header

import io.arenadata.spark.adb.gpfdist.server.format.GpCsvFormat

import scala.collection.mutable
import scala.util.Try

/**
 * Only transactionId, commandId, scanId and gpProtocol are always present; every Option field is
 * None when its header is missing or fails to parse.
 */
final case class GpfdistReadableRequestHeader(transactionId: String,
                                              commandId: String,
                                              scanId: String,
                                              segmentId: Option[Int],
                                              segmentsCount: Option[Int],
                                              lineDelimiterLength: Option[Int],
                                              gpProtocol: Short,
                                              gpMasterHost: Option[String],
                                              gpMasterPort: Option[Int],
                                              gpcsvFormat: Option[GpCsvFormat],
                                              gpSegmentConfigPath: Option[String],
                                              gpSegmentDataDirectory: Option[String],
                                              gpDatabase: Option[String],
                                              gpUser: Option[String],
                                              gpSegmentPort: Option[Int],
                                              gpSessionId: Option[Int]) {
  /**
   * In this text the scanId value is printed under the label "sessionId", not "scanId".
   */
  override def toString(): String = s"GpfdistReadableRequestHeader(" +
    s"transactionId:$transactionId," +
    s"commandId:$commandId," +
    s"sessionId:$scanId," +
    s"segmentId:$segmentId," +
    s"segmentsCount:$segmentsCount," +
    s"lineDelimiterLength:$lineDelimiterLength," +
    s"gpProtocol:$gpProtocol," +
    s"gpMasterHost:$gpMasterHost," +
    s"gpMasterPort:$gpMasterPort," +
    s"gpcsvFormat:$gpcsvFormat," +
    s"gpSegmentConfigPath:$gpSegmentConfigPath," +
    s"gpSegmentDataDirectory:$gpSegmentDataDirectory," +
    s"gpDatabase:$gpDatabase," +
    s"gpUser:$gpUser," +
    s"gpSegmentPort:$gpSegmentPort," +
    s"gpSessionId:$gpSessionId)"
}

object GpfdistReadableRequestHeader {
  /**
   * Missing X-GP-XID, X-GP-CID, X-GP-SN or X-GP-PROTO throws from the map lookup, and a
   * non-numeric X-GP-PROTO throws NumberFormatException from toShort. Optional integers go through
   * Try, so "3" gives Some(3) while "abc" gives None. For X-GP-CSVOPT, all whitespace is removed
   * before GpCsvFormat parses it, and any exception there yields None.
   */
  def apply(values: mutable.Map[String, String]): GpfdistReadableRequestHeader = {
    new GpfdistReadableRequestHeader(
      transactionId = values("X-GP-XID"),
      commandId = values("X-GP-CID"),
      scanId = values("X-GP-SN"),
      segmentId = values.get("X-GP-SEGMENT-ID").flatMap(v => Try(v.toInt).toOption),
      segmentsCount = values.get("X-GP-SEGMENT-COUNT").flatMap(v => Try(v.toInt).toOption),
      lineDelimiterLength = values.get("X-GP-LINE-DELIM-LENGTH").flatMap(v => Try(v.toInt).toOption),
      gpProtocol = values("X-GP-PROTO").toShort,
      gpMasterHost = values.get("X-GP-MASTER_HOST"),
      gpMasterPort = values.get("X-GP-MASTER_PORT").flatMap(v => Try(v.toInt).toOption),
      gpcsvFormat = values.get("X-GP-CSVOPT").flatMap(v => Try(GpCsvFormat(v.filterNot(_.isWhitespace))).toOption),
      gpSegmentConfigPath = values.get("X-GP_SEG_PG_CONF"),
      gpSegmentDataDirectory = values.get("X-GP_SEG_DATADIR"),
      gpDatabase = values.get("X-GP-DATABASE"),
      gpUser = values.get("X-GP-USER"),
      gpSegmentPort = values.get("X-GP-SEG-PORT").flatMap(v => Try(v.toInt).toOption),
      gpSessionId = values.get("x-gp-session-id").flatMap(v => Try(v.toInt).toOption)
    )
  }
}
