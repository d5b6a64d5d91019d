/*
 * Runs the gs_driver_residence_loc job end to end in a temporary directory. Track points, one
 * station record and one day location per driver are written under driver_loc, the job runs
 * through JobRunner, and the test checks its exit code, its printed lines and the part files under
 * spark_loc. Only g1's day location matches the station's coordinates, so only g1 is reported with
 * a station.
 */
package com.quariria.spark.ml.driver.dloc

import java.io.File

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

class GsDriverResidenceLocTest {

  @Test def writesStopsOfOneToThirtyMinutesAtAGasStation(): Unit = {
    val dir = JobRunner.tempDir()
    // g1 stops 10 minutes at the station, g2 60 minutes, then 2 minutes at the end of its track.
    JobRunner.write(dir, "driver_loc/add", Seq(
      "g1\t2015-01-01 08:00:00\t116.50001\t39.80001\t1", "g1\t2015-01-01 08:10:00\t116.60001\t39.70001\t1",
      "g1\t2015-01-01 08:20:00\t116.60002\t39.70002\t1", "g1\t2015-01-01 08:30:00\t116.70001\t39.60001\t1",
      "g1\t2015-01-01 09:00:00\t116.70002\t39.60002\t1", "g2\t2015-01-01 08:00:00\t116.60001\t39.70001\t1",
      "g2\t2015-01-01 09:00:00\t116.60002\t39.70002\t1", "g2\t2015-01-01 10:00:00\t116.80001\t39.50001\t1",
      "g2\t2015-01-01 10:03:00\t116.60001\t39.70001\t1", "g2\t2015-01-01 10:05:00\t116.60002\t39.70002\t1").mkString("\n"))
    // The station row gives latitude before longitude, the reverse of the track rows, so 39.7 and
    // 116.6 line up with the track's 116.6xxxx and 39.7xxxx points.
    JobRunner.write(dir, "driver_loc/gas", "gas1\tbeijing\tsinopec\t39.7\t116.6\n")
    JobRunner.write(dir, "driver_loc/dloc", "g1\t2015-01-01\t116.600\t39.700\ng2\t2015-01-01\t116.900\t39.900\n")
    val (code, out) = JobRunner.run(dir, 120, "com.quariria.spark.ml.driver.dloc.gs_driver_residence_loc")
    assertEquals(0, code)
    assertTrue(out.contains("driver has gas station: g1\tgas1\tbeijing\tsinopec\t39.7\t116.6\n"))
    assertFalse(out.contains("driver has gas station: g2"))
    assertTrue(out.contains("休息区域数据大小为2\n"))
    // The rest points: g1 stays 30 minutes at its last spot, g2 an hour at the station.
    assertEquals(Set("g1\t2015-01-01 08:30:00\t116.700\t39.600\t1", "g2\t2015-01-01 08:00:00\t116.600\t39.700\t1"),
      JobRunner.parts(new File(dir, "spark_loc/driver_residence")).toSet)
    // Each expected row is the last point of a short stop at the station's coordinates, followed
    // by the station record. g1's 08:10 to 08:20 stop ends at 08:20 and g2's 2-minute stop ends at
    // 10:05, while g2's hour-long stop there is not listed.
    assertEquals(Set("g1\t2015-01-01 08:20:00\tgas1\tbeijing\tsinopec\t39.7\t116.6", "g2\t2015-01-01 10:05:00\tgas1\tbeijing\tsinopec\t39.7\t116.6"),
      JobRunner.parts(new File(dir, "spark_loc/driver_residence_first")).toSet)
  }
}
