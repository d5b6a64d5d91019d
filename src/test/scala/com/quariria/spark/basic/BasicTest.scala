/*
 * Checks the basic Scala demos by their printed output. Basic runs in this JVM under a captured
 * Console. Basic1 and Basic5 run through JobRunner in a temporary folder, which also receives the
 * test.txt or test1.txt each one writes. Each test matches fixed prefixes, inner fragments and
 * endings of stdout.
 */
package com.quariria.spark.basic

import java.io.{ByteArrayOutputStream, File}

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

class BasicTest {

  @Test def basicSaysHelloAndPrintsItsLoops(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(Basic.main(Array()))
    val text = out.toString("UTF-8")
    assertTrue(text.startsWith("value is 2 testhello ss\n1\n2\n3\n4\n1\n2\n3\n4\n5\n"))
    assertTrue(text.contains("x\nx\nxx\nxx\nxxx\nerror\n"))
    assertTrue(text.contains("k :7   v:nihao7"))
    assertTrue(text.endsWith("test01\ntest14\ntest29\ntest316\ntest425\n"))
  }

  @Test def basic1PrintsItsPersionAndWritesTestTxt(): Unit = {
    val dir = JobRunner.tempDir()
    val (code, out) = JobRunner.run(dir, 60, "com.quariria.spark.basic.Basic1")
    assertEquals(0, code)
    assertTrue(out.contains("\n10\n2\n4\n6\n8\n10\ntest\n3,3,3,3,3\n0 0 \n"))
    assertTrue(out.endsWith("3 2 \ntest12\n"))
    // The file is compared exactly, so it must have no trailing newline.
    assertEquals("hello world", JobRunner.read(new File(dir, "test.txt")))
  }

  @Test def basic5MatchesFormatsAndWritesTest1Txt(): Unit = {
    val dir = JobRunner.tempDir()
    val (code, out) = JobRunner.run(dir, 60, "com.quariria.spark.basic.Basic5")
    assertEquals(0, code)
    assertTrue(out.startsWith("onne\nbook\n1.100 1.100   1   1 \ntest 3 : 0\n"))
    assertTrue(out.endsWith("test 9 : 6\n"))
    assertEquals("s", JobRunner.read(new File(dir, "test1.txt")))
  }
}
