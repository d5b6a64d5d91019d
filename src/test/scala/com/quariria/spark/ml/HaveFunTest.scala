/*
 * Runs have_fun.main under a captured Console. The first line is 4, and the third prints a List of
 * eight pairs: every value of each key paired with every value joined to it.
 */
package com.quariria.spark.ml

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

class HaveFunTest {

  @Test def printsTheCountAndEveryPairOfTheJoin(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(have_fun.main(Array()))
    val lines = out.toString("UTF-8").split("\n")
    assertEquals("4", lines(0))
    val joined = "List\\((.*)\\)".r.findFirstMatchIn(lines(2)).get.group(1)
    assertEquals(Set("(a,(1,5))", "(a,(1,6))", "(a,(2,5))", "(a,(2,6))", "(b,(3,7))", "(b,(3,8))", "(b,(4,7))", "(b,(4,8))"),
      joined.split(", ").toSet)
  }
}
