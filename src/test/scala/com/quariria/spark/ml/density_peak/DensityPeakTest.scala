/*
 * Runs density_peak with one 24-field pipe-separated line in driver_loc/add and checks the single
 * parameter tuple it prints. After the file is deleted, the job must exit 1 with "Input path does
 * not exist" on stderr.
 */
package com.quariria.spark.ml.density_peak

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

class DensityPeakTest {

  @Test def runsOnTheDriverLocationFileAndNeedsIt(): Unit = {
    val dir = JobRunner.tempDir()
    val line = Seq.fill(24)("x").updated(1, "d1").updated(18, "116.40001").updated(19, "39.90001").updated(23, "3").mkString("|")
    val add = JobRunner.write(dir, "driver_loc/add", line + "\n")
    val (code, out) = JobRunner.run(dir, 120, "com.quariria.spark.ml.density_peak.density_peak")
    assertEquals(0, code)
    assertEquals("(MAX_DISTANCE,MAX_DIS,MIN_DC,RHO ,3000,650.0,200.0,2)\n", out)

    add.delete()
    assertEquals(1, JobRunner.run(dir, 120, "com.quariria.spark.ml.density_peak.density_peak")._1)
    assertTrue(JobRunner.read(new java.io.File(dir, "stderr.log")).contains("Input path does not exist"))
  }

}
