/*
 * Models the gpfdist CSV format descriptor string and converts it both ways: apply parses the
 * compact token form, and toString rebuilds it, leaving out each optional part that is None.
 */
package io.arenadata.spark.adb.gpfdist.server.format

final case class GpCsvFormat
(
  isCsv: Boolean,
  escapeByteNumber: Option[Byte],
  quoteByteNumber: Option[Byte],
  eolType: Option[EolType.EolTypeVal],
  withHeader: Option[Boolean]
) {

  override def toString: String = {
    val csvPart = if (isCsv) "m1" else "m0"
    val escapePart = escapeByteNumber match {
      case Some(x) => s"x$x"
      case None => ""
    }
    val quotePart = quoteByteNumber match {
      case Some(x) => s"q$x"
      case None => ""
    }
    val eolPart = eolType match {
      case Some(x) => s"n${x.gpType}"
      case None => ""
    }
    val headerPart = withHeader match {
      case Some(true) => "h1"
      case Some(false) => "h0"
      case None => ""
    }

    s"$csvPart$escapePart$quotePart$eolPart$headerPart"
  }

}

object GpCsvFormat {

  // m<csv flag>, optional x<escape byte>, q<quote byte>, n<eol type>, h<header flag>
  private val formatRegex = "m([0-1]{1})x?(0?[0-9]?[0-9]|1[01][0-9]|12[0-7])?q?(0?[0-9]?[0-9]|1[01][0-9]|12[0-7])?n?([0-3]?)h?([0-1]?)".r

  /**
   * For example, "m1q39n3h0" gives isCsv true, no escape, quote Some(39), EOL_CRLF and header
   * Some(false). The pattern caps escape and quote at 127, so toByte cannot overflow.
   */
  def apply(value: String): GpCsvFormat = value match {
    case formatRegex(csvValue, escapeValue, quoteValue, eolValue, headerValue) =>
      val csv = csvValue match {
        case "1" => true
        case "0" => false
      }
      // A group that took no part in the match comes back as null, which Option turns into None.
      val escapeByte = Option(escapeValue).map(_.toByte)
      val quoteByte = Option(quoteValue).map(_.toByte)
      val eol = eolValue match {
        case "0" => Some(EolType.EOL_UNKNOWN)
        case "1" => Some(EolType.EOL_LF)
        case "2" => Some(EolType.EOL_CR)
        case "3" => Some(EolType.EOL_CRLF)
        // When absent, the eol and header groups match an empty string rather than null, so these
        // cases need the wildcard fallbacks.
        case _ => None
      }
      val header = headerValue match {
        case "0" => Some(false)
        case "1" => Some(true)
        case _ => None
      }
      GpCsvFormat(
        csv,
        escapeByte,
        quoteByte,
        eol,
        header
      )
  }

}
