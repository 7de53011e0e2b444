/*
 * Turns a protocol number and version string into the gpfdist response header pairs.
 */
package io.arenadata.spark.adb.gpfdist.server.header

case class GpfdistResponseHeader(gpProtocol: Short,
                                 gpfdistVersion: String) {

  /**
   * A val, so the map is built once per instance.
   */
  val toHeaderMap: Map[String, String] = Map("X-GP-PROTO" -> gpProtocol.toString,
    "X-GPFDIST-VERSION" -> gpfdistVersion)
}

object GpfdistResponseHeader {

  val RESPONSE_HEADER = GpfdistResponseHeader(0, "5.0.0")
}
