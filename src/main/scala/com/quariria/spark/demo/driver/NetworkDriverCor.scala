/*
 * Receives Flume events in a Spark Streaming job, decodes each event body with ByteUtil.toMyString
 * and passes the resulting lines to processLines. That method splits lines on '|', groups them by
 * their second field over a 60-second window sliding every 10 seconds, and prints or saves the
 * result depending on the optional fifth argument.
 */
package com.quariria.spark.demo.driver

import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.StreamingContext._
import org.apache.spark.streaming.flume.FlumeUtils
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.storage.StorageLevel
import org.apache.spark.streaming.Seconds
import com.quariria.spark.demo.mystreaming.StreamingExamples

object NetworkDriverCor {

  def processLines(lines: DStream[String], filePath : String): Unit = {
    // For "a|b|c|d|e|f", the six fields pass the filter and yield ("b", ("a", "c", "d")); lines
    // with five or fewer fields are dropped.
    val pairs = lines.map(_.split('|')).filter(_.size > 5).map(x =>
      if (x.size > 5) {
        (x(1), (x(0), x(2), x(3)))
      } else {
        (1, (1, 1, 1))
      })

    // Both durations must be multiples of the batch interval, so a 2-second batch works; each
    // key's records are sorted by their third field as a string.
    val list = pairs.groupByKeyAndWindow(Seconds(60), Seconds(10)).map(x => (x._1, x._2.toSeq.sortBy(_._2.toString)))

    if (filePath == "print") {
      list.print()
    } else if (filePath == "origin") {
      lines.print()
    } else{
      list.saveAsTextFiles(filePath)
    }

  }

  def main(args: Array[String]) {
    if (args.length < 4) {
      System.err.println("Usage: NetworkWordCount <master> <hostname> <port> <seconds>\n" +
        "In local mode, <master> should be 'local[n]' with n > 1 \n" +
        "//     local[2](spark://spark-master.example:7077)    10.97.26.83(spark://spark-master.example:7077)  33333  2 ")
      System.exit(1)
    }

    StreamingExamples.setStreamingLogLevels()
    val master = args(0)
    val flume_host = args(1)
    val port = args(2).toInt
    val split_internal = args(3).toInt

    val filePath = if (args.length > 4) {
      args(4)
    } else {
      ""
    }

    // Create the context with a batch size of <seconds> seconds
    val ssc = new StreamingContext(master, "DriverCor", Seconds(split_internal),
      System.getenv("SPARK_HOME"))

    val bytelines = FlumeUtils.createStream(ssc, flume_host, port, StorageLevel.MEMORY_ONLY_SER)

    val lines = bytelines.map(e => ByteUtil.toMyString(e.event.getBody))

    processLines(lines, filePath)

    ssc.start()
    ssc.awaitTermination()
  }
}
