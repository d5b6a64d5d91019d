/*
 * Starts LoggerSimulation on a free port with a three-line word.txt and a 5 ms interval, then
 * connects twice as a client and expects the whole file each time. A run given only the port must
 * exit 1 with the usage message.
 */
package com.lorvimex.spark.demo.mystrem

import java.net.{ServerSocket, Socket}

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class LoggerSimulationTest {

  @Test def streamsTheWordFileToEachClient(): Unit = {
    val dir = JobRunner.tempDir()
    JobRunner.write(dir, "loc/word.txt", "first line\nsecond line\nthird line\n")
    // Binding port 0 and closing the socket yields a port that was free a moment earlier.
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val server = JobRunner.start(dir, "com.lorvimex.spark.demo.mystrem.LoggerSimulation", port.toString, "5")
    try {
      def receive(tries: Int): Seq[String] =
        try Source.fromInputStream(new Socket("127.0.0.1", port).getInputStream).getLines().toList
        catch { case _: java.net.ConnectException if tries > 0 => Thread.sleep(500); receive(tries - 1) }
      assertEquals(Seq("first line", "second line", "third line"), receive(60))
      // No retries here, so the server must still accept a second client after serving the first.
      assertEquals(Seq("first line", "second line", "third line"), receive(0))
    } finally server.destroy()

    val (code, _) = JobRunner.run(dir, 60, "com.lorvimex.spark.demo.mystrem.LoggerSimulation", port.toString)
    assertEquals(1, code)
    assertTrue(JobRunner.read(new java.io.File(dir, "stderr.log")).contains("Usage: <port> <millisecond>"))
  }
}
