package com.quariria.spark.demo.mystreaming

import org.apache.log4j.{Level, Logger}
import org.apache.spark.internal.Logging

/**
 * Log set-up shared by the streaming demos.
 */
object StreamingExamples extends Logging {

  /**
   * Sets Spark's logging to WARN for a streaming run. Spark's own log4j defaults are loaded
   * first, so they cannot overwrite the level afterwards.
   */
  def setStreamingLogLevels() {
    initializeLogIfNecessary(false)
    Logger.getRootLogger.setLevel(Level.WARN)
  }
}
