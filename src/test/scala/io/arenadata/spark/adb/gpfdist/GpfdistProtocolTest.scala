/*
 * The gpfdist protocol pieces: the CSV format descriptor, the request headers and the response filters.
 */
package io.arenadata.spark.adb.gpfdist

import com.twitter.finagle.Service
import com.twitter.finagle.http.{Request, Response}
import com.twitter.util.{Await, Future}
import io.arenadata.spark.adb.gpfdist.finagle.filter._
import io.arenadata.spark.adb.gpfdist.finagle.server.FinagleGpfdistServer.headers
import io.arenadata.spark.adb.gpfdist.server.format.{EolType, GpCsvFormat}
import io.arenadata.spark.adb.gpfdist.server.header.{GpfdistReadableRequestHeader, GpfdistWritableRequestHeader}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GpfdistProtocolTest {

  /**
   * Builds a bare Finagle request whose headers are added in the given order; headerMap.add
   * appends, so a repeated name keeps every value instead of replacing the earlier one.
   */
  private def request(pairs: (String, String)*): Request = {
    val request = Request()
    pairs.foreach { case (name, value) => request.headerMap.add(name, value) }
    request
  }

  @Test def parsesAndPrintsTheCsvFormat(): Unit = {
    // Parsing a descriptor and printing it back must give the same text, and a descriptor that
    // holds only the mode leaves every optional field None.
    assertEquals(GpCsvFormat(isCsv = true, Some(34), Some(39), Some(EolType.EOL_CRLF), Some(false)), GpCsvFormat("m1x34q39n3h0"))
    assertEquals("m1x34q39n3h0", GpCsvFormat("m1x34q39n3h0").toString)
    assertEquals(GpCsvFormat(isCsv = false, None, None, None, None), GpCsvFormat("m0"))
    assertEquals("\r\n", EolType.EOL_CRLF.value)
  }

  @Test def readsHeadersOfAnyCaseAndFailsWithoutRequiredOnes(): Unit = {
    // The header names mix upper and lower case to show that the lookup through `headers` ignores
    // case. The CSV option "m1 q34" contains a space yet must equal GpCsvFormat("m1q34"), and the
    // non-numeric segment id "x" gives None instead of failing.
    val readable = GpfdistReadableRequestHeader(headers(request("x-gp-xid" -> "7", "X-GP-CID" -> "1", "x-gp-sn" -> "2",
      "X-GP-PROTO" -> "0", "X-GP-SEGMENT-ID" -> "x", "X-GP-CSVOPT" -> "m1 q34", "X-GP-SESSION-ID" -> "5")))
    assertEquals(("7", None, Some(GpCsvFormat("m1q34")), Some(5)), (readable.transactionId, readable.segmentId, readable.gpcsvFormat, readable.gpSessionId))
    // X-GP-DONE and an Expect header are both present here, so both chunk flags are expected to
    // come out as Some(true).
    val writable = GpfdistWritableRequestHeader(headers(request("X-GP-XID" -> "7", "x-gp-cid" -> "1", "X-GP-SN" -> "2", "X-GP-PROTO" -> "0",
      "X-GP-SEQ" -> "3", "X-GP-DONE" -> "1", "Expect" -> "100-continue")))
    assertEquals(("2", 3, Some(true), Some(true)), (writable.scanId, writable.gpSequence, writable.isLastChunk, writable.isDataChunk))
    // A readable header with only X-GP-XID fails, and so does a writable one that has the four
    // common headers but no sequence or chunk headers.
    assertThrows(classOf[NoSuchElementException], () => GpfdistReadableRequestHeader(headers(request("X-GP-XID" -> "7"))))
    assertThrows(classOf[NoSuchElementException], () => GpfdistWritableRequestHeader(headers(request("X-GP-XID" -> "7", "X-GP-CID" -> "1", "X-GP-SN" -> "2", "X-GP-PROTO" -> "0"))))
  }

  @Test def filtersAddTheResponseHeadersAndCsvType(): Unit = {
    // The inner service answers with an empty Response, so any content type or GP header seen
    // afterwards can only come from the two chained filters.
    val service = new FinagleGpfdistResponseHeaderFilter andThen new FinagleGpfdistResponseCsvContentTypeFilter andThen
      Service.mk[Request, Response](_ => Future.value(Response()))
    val response = Await.result(service(Request()))
    assertEquals((Some("text/csv"), Some("0"), Some("5.0.0")),
      (response.mediaType, response.headerMap.get("X-GP-PROTO"), response.headerMap.get("X-GPFDIST-VERSION")))
  }
}
