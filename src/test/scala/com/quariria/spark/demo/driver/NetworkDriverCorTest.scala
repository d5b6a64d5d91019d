/*
 * Starts NetworkDriverCor on a free port with a 2-second batch and waits until it listens. It then
 * sends four pipe-separated records through a stub Flume sender and polls the out- folders for the
 * grouped result. The job is destroyed in finally, and its stderr must hold no INFO lines.
 */
package com.quariria.spark.demo.driver

import java.io.File
import java.net.{ServerSocket, Socket}

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

import scala.sys.process._

class NetworkDriverCorTest {

  @Test def groupsFlumeRecordsPerKeyIntoTextFiles(): Unit = {
    val dir = JobRunner.tempDir()
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val stream = JobRunner.start(dir, "com.quariria.spark.demo.driver.NetworkDriverCor", "local[2]", "localhost", port.toString, "2",
      new File(dir, "out").getPath)
    try {
      // Probes the port every 500 ms, up to 120 more times, until the receiver accepts a
      // connection.
      def listening(tries: Int): Boolean = try { new Socket("localhost", port).close(); true } catch {
        case _: java.io.IOException if tries > 0 => Thread.sleep(500); listening(tries - 1)
      }
      assertTrue(listening(120))
      // The record of five fields is dropped by processLines.
      val records = JobRunner.write(dir, "records.txt", "a0|k1|9|x|y|z\na1|k1|10|x|y|z\na2|k2|5|x|y|z\nshort|k3|1|2|3\n")
      val sender = Process(Seq(new File(JobRunner.root, "run.sh").getPath, "scala.tools.nsc.MainGenericRunner", "-nc", "-usejavacp",
        new File(JobRunner.root, "stubs/FlumeSender.scala").getPath, "localhost", port.toString), dir) #< records
      assertEquals(0, sender.!(ProcessLogger(_ => ())))

      // One folder per 10-second slide, each over the last 60 seconds; records sort by field 2 as
      // text, so "10" comes first.
      val expected = Set("(k1,ArrayBuffer((a1,10,x), (a0,9,x)))", "(k2,ArrayBuffer((a2,5,x)))")
      def written(tries: Int): Set[String] = {
        // Only folders holding _SUCCESS count as finished. The last of them by name is compared,
        // and the check is retried every second until it matches or 90 retries are used.
        val slides = dir.listFiles().filter(f => f.getName.startsWith("out-") && new File(f, "_SUCCESS").exists).sortBy(_.getName)
        val lines = slides.lastOption.map(JobRunner.parts(_).toSet).getOrElse(Set())
        if (lines == expected || tries == 0) lines else { Thread.sleep(1000); written(tries - 1) }
      }
      assertEquals(expected, written(90))
    } finally stream.destroy()
    assertFalse(JobRunner.read(new File(dir, "stderr.log")).contains(" INFO "))
  }
}
