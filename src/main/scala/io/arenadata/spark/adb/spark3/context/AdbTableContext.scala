/*
 * Holds the generic, read and write connector option sets together as one immutable value.
 */
package io.arenadata.spark.adb.spark3.context

import io.arenadata.spark.adb.domain.entities.options.impl.{GenericConnectorOptions, ReadConnectorOptions, WriteConnectorOptions}

/**
 * Being a case class, equality and copy consider all three option sets.
 */
case class AdbTableContext(genericConnectorOptions: GenericConnectorOptions,
                           readConnectorOptions: ReadConnectorOptions,
                           writeConnectorOptions: WriteConnectorOptions)
