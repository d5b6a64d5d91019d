/*
 * Runs daily_driver_fl_time through JobRunner on a SQL query over a CSV of driver points and
 * checks the tab-separated lines it writes. Each line gives a driver, then the time and position
 * of its first 9999 point, then those of its last qualifying stop point. Driver C has an
 * unparsable longitude and yields no line.
 */
package com.quariria.spark.ml.driver.dloc

import java.io.File

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

class DailyDriverFlTimeTest {

  @Test def writesEachDriversFirst9999AndLastStopPoint(): Unit = {
    val dir = JobRunner.tempDir()
    // Each row is driver, time, longitude, latitude and state, with each driver's points in time
    // order.
    val csv = JobRunner.write(dir, "fl.csv",
      """A,2015-01-01 08:00:00,116.40001,39.90001,1
        |A,2015-01-01 08:10:00,116.40101,39.90001,9999
        |A,2015-01-01 09:00:00,116.40201,39.90001,1
        |A,2015-01-01 12:00:00,116.40301,39.90001,999
        |A,2015-01-01 20:00:00,116.40401,39.90001,1
        |A,2015-01-01 21:00:00,116.40501,39.90001,1
        |B,2015-01-01 08:00:00,116.30001,40.00001,1
        |B,2015-01-01 08:05:00,116.30101,40.00001,9999
        |B,2015-01-01 09:00:00,116.30201,40.00001,10000
        |B,2015-01-01 10:00:00,116.30301,40.00001,1
        |B,2015-01-01 11:00:00,116.30401,40.00001,999
        |B,2015-01-01 18:00:00,116.30501,40.00001,1
        |B,2015-01-01 19:00:00,116.30601,40.00001,1
        |C,2015-01-01 08:00:00,abc,39.9,1
        |""".stripMargin)
    val output = new File(dir, "out")
    val (code, _) = JobRunner.run(dir, 180, "com.quariria.spark.ml.driver.dloc.daily_driver_fl_time",
      "--input_sql", s"select * from csv.`${csv.getPath}`", "--output_dir", output.getPath)
    // The written lines show coordinates rounded to three decimals, so 116.40101 becomes 116.401.
    assertEquals(0, code)
    // B's 10000 at 09:00 is followed by a move after only 60 minutes, so its 999 at 11:00 counts.
    assertEquals(Set(
      "A\t2015-01-01 08:10:00\t116.401\t39.900\t2015-01-01 12:00:00\t116.403\t39.900",
      "B\t2015-01-01 08:05:00\t116.301\t40.000\t2015-01-01 11:00:00\t116.304\t40.000"), JobRunner.parts(output).toSet)

    // Without --output_dir the job stops before it starts, instead of after the whole run.
    assertEquals(1, JobRunner.run(dir, 60, "com.quariria.spark.ml.driver.dloc.daily_driver_fl_time", "--input_sql", "select 1")._1)
    assertTrue(JobRunner.read(new File(dir, "stderr.log")).contains("Missing option --output_dir"))
  }
}
