/*
 * Runs fun.main under a captured Console and expects exactly 4, with no newline.
 */
package com.quariria.spark.ml

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

class FunTest {

  @Test def printsThePairCount(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(fun.main(Array()))
    assertEquals("4", out.toString("UTF-8"))
  }
}
