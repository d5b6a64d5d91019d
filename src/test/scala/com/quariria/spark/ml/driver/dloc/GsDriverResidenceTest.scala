package com.quariria.spark.ml.driver.dloc

import java.io.File

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

class GsDriverResidenceTest {

  @Test def clustersEachDriversRestPoints(): Unit = {
    val dir = JobRunner.tempDir()
    // Each driver rests 25 to 30 minutes at three spots about 85 m apart; d1 rests at the middle
    // spot on two more days. d1's 10000 point is left out and d2's unparsable time is skipped.
    val rows = for ((d, days) <- Seq(("d1", 1 to 3), ("d2", 1 to 1)); day <- days; (spot, h) <- Seq((0, 8), (1, 9), (2, 10)) if day == 1 || spot == 1;
                    (m, e) <- Seq((0, 1), (25, 2)); (lng, lat) = if (d == "d1") (116.4, 39.9) else (116.3, 40.0))
      yield f"$d,2015-01-0$day $h%02d:$m%02d:00,${lng + spot * 0.001 + e * 0.00001}%.5f,${lat + e * 0.00001}%.5f,1"
    val csv = JobRunner.write(dir, "rest.csv", (rows ++ Seq("d1,2015-01-01 11:00:00,116.50000,39.80000,10000",
      "d2,not a time,116.30202,40.00002,1")).mkString("\n"))
    val input = s"select * from csv.`${csv.getPath}`"
    val output = new File(dir, "out")
    val (code, out) = JobRunner.run(dir, 180, "com.quariria.spark.ml.driver.dloc.gs_driver_residence",
      "--input", input, "--output", output.getPath, "--dc", "100", "--distance", "3000", "--rho", "3")
    assertEquals(0, code)
    // d1 rests four times at the middle spot (day 2's 09:25 too, as day 3 starts there), which
    // DPCA gets as one point of count 4: its rho is 4+1+1 and it holds all 6 rests. d2's has 3.
    assertTrue(out.contains("去重后休息区域数据大小为9\n司机数2\n形成聚类中心数2\n"))
    assertEquals(Set("d1\t116.401,39.900\t6\t28.0\t32.0\t6\t1.000", "d2\t116.301,40.000\t3\t56.0\t23.0\t3\t1.000"), JobRunner.parts(output).toSet)

    // Without --dc, --distance and --rho the defaults apply: a rest counts only its own spot.
    val defaults = new File(dir, "defaults")
    assertEquals(0, JobRunner.run(dir, 180, "com.quariria.spark.ml.driver.dloc.gs_driver_residence",
      "--input", input, "--output", defaults.getPath)._1)
    assertEquals(Seq("d1\t116.401,39.900\t4\t28.0\t32.0\t6\t1.000"), JobRunner.parts(defaults))
  }
}
