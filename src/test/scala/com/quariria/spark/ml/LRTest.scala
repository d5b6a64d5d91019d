/*
 * Writes a LibSVM training file test_data and an evaluation file test_data_2 into a temporary
 * folder. It runs LR there twice, at the default threshold and at 0.5, and checks the printed
 * overall precision and per-class figures.
 */
package com.quariria.spark.ml

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

class LRTest {

  @Test def trainsOnTestDataAndReportsOnTestData2ForEachThreshold(): Unit = {
    val dir = JobRunner.tempDir()
    JobRunner.write(dir, "test_data", "1 1:1.0 2:0.2\n0 1:-1.0 2:0.3\n1 1:1.2 2:0.5\n0 1:-0.8 2:0.1\n" +
      "1 1:0.9 2:0.9\n0 1:-1.1 2:0.6\n1 1:1.1 2:0.4\n0 1:-0.9 2:0.8\n")
    JobRunner.write(dir, "test_data_2", "1 1:1.0 2:0.5\n1 1:0.3 2:0.1\n0 1:-1.0 2:0.5\n0 1:0.1 2:0.2\n")

    // With the default threshold 0.1 the margin of (0.1, 0.2) passes it, so one 0 reads as 1.
    val (code, out) = JobRunner.run(dir, 120, "com.quariria.spark.ml.LR")
    assertEquals(0, code)
    // With 3 of the 4 evaluation rows right, the overall precision is 0.75.
    assertTrue(out.startsWith("Precision1 = 0.75\n"))
    assertTrue(out.endsWith(" 0 down precision : 0.6666666666666666\n 0 down recall : 1.0\n" +
      " 1 up precision : 1.0\n 1 up recall : 0.5\n"))

    val (code2, out2) = JobRunner.run(dir, 120, "com.quariria.spark.ml.LR", "--threshold", "0.5")
    assertEquals(0, code2)
    assertTrue(out2.startsWith("Precision1 = 1.0\n"))
    assertTrue(out2.endsWith(" 0 down precision : 1.0\n 0 down recall : 1.0\n 1 up precision : 1.0\n 1 up recall : 1.0\n"))
  }
}
