/*
 * Builds univocity CSV settings for both directions: a writer configured from a parsed
 * GpCsvFormat, and a parser bound to a row processor. Both use '|' as the delimiter and keep
 * leading and trailing whitespace, so field values pass through as they are.
 */
package io.arenadata.spark.adb.gpfdist.processing.setting

import com.univocity.parsers.common.processor.RowProcessor
import com.univocity.parsers.csv.{CsvParserSettings, CsvWriterSettings, UnescapedQuoteHandling}
import io.arenadata.spark.adb.gpfdist.server.format.{EolType, GpCsvFormat}

object CsvSettingsFactory {

  def of(format: GpCsvFormat): CsvWriterSettings = {
    val settings = new CsvWriterSettings

    settings.setNullValue(null)
    settings.setEmptyValue("")
    settings.getFormat.setDelimiter('|')
    settings.setQuoteEscapingEnabled(true)
    // Quote and escape bytes come from the format when present and otherwise default to the double
    // quote; for example, a quote of Some(39) becomes the char with code 39.
    settings.getFormat.setQuote(format.quoteByteNumber match {
      case Some(x) => x.toChar
      case None => '"'
    })
    settings.getFormat.setQuoteEscape(format.escapeByteNumber match {
      case Some(x) => x.toChar
      case None => '"'
    })
    format.eolType match {
      // An unknown or absent line ending falls back to LF.
      case None | Some(EolType.EOL_UNKNOWN) => settings.getFormat.setLineSeparator(EolType.EOL_LF.value)
      case Some(x) => settings.getFormat.setLineSeparator(x.value)
    }

    settings.setIgnoreLeadingWhitespaces(false)
    settings.setIgnoreTrailingWhitespaces(false)
    // A row of one NULL is an empty line, and stays a row.
    settings.setSkipEmptyLines(false)

    settings
  }

  /**
   * Unlike the writer, this parser uses a fixed quote and escape, detects the line separator from
   * the input, and runs row callbacks on the calling thread.
   */
  def of(processor: RowProcessor): CsvParserSettings = {
    val settings = new CsvParserSettings
    settings.setNullValue(null)
    settings.setEmptyValue("")
    settings.setIgnoreLeadingWhitespaces(false)
    settings.setIgnoreTrailingWhitespaces(false)
    settings.setIgnoreLeadingWhitespacesInQuotes(false)
    settings.setIgnoreTrailingWhitespacesInQuotes(false)
    settings.setReadInputOnSeparateThread(false)
    settings.setMaxCharsPerColumn(-1)
    settings.setUnescapedQuoteHandling(UnescapedQuoteHandling.STOP_AT_DELIMITER)
    settings.setLineSeparatorDetectionEnabled(true)
    settings.setCommentProcessingEnabled(false)
    settings.setSkipEmptyLines(false)

    settings.getFormat.setDelimiter('|')
    settings.getFormat.setQuote('"')
    settings.getFormat.setQuoteEscape('"')

    settings.setProcessor(processor)
    settings
  }

}
