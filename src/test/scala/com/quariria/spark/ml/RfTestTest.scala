/*
 * Runs rf_test.main under a captured Console and checks its lines in order, except the numbers 1
 * to 10, which may print in any order.
 */
package com.quariria.spark.ml

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

class RfTestTest {

  @Test def printsTheCollectionsDemo(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(rf_test.main(Array()))
    val lines = out.toString("UTF-8").split("\n").toSeq
    assertEquals(Seq("Vector(4, 16, 36, 64, 100)", "1: (ann,20)", "2: (ben,30)", "3: (cal,40)"), lines.take(4))
    assertEquals((1 to 10).map(_.toString).toSet, lines.slice(4, 14).toSet)
    assertEquals(Seq("ok", "1", "contain3"), lines.drop(14))
  }
}
