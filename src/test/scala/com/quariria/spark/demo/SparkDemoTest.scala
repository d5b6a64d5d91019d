/*
 * Runs SparkDemo under a captured Console. Its first line must be the line count of workcount.txt,
 * then aa with 4, then bb and cc in either order.
 */
package com.quariria.spark.demo

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class SparkDemoTest {

  @Test def countsTheResourceLinesAndSortsWordCounts(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(SparkDemo.main(Array()))
    val lines = out.toString("UTF-8").split("\n")
    assertEquals(Source.fromFile("src/main/resources/workcount.txt").getLines().size.toString, lines(0))
    assertEquals("(key:aa val:4)", lines(1))
    assertEquals(Set("(key:bb val:2)", "(key:cc val:2)"), lines.slice(2, 4).toSet)
  }
}
