package com.quariria.spark.ml.driver.dloc

import java.io.File

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

class GsDriverResidenceTest {

  @Test def clustersEachDriversRestPoints(): Unit = {
    val dir = JobRunner.tempDir()
    // Each driver rests 25 to 30 minutes at three spots about 85 m apart; d1's 10000 point is
    // left out and d2's unparsable time is skipped.
    val rows = for ((d, lng, lat) <- Seq(("d1", 116.4, 39.9), ("d2", 116.3, 40.0)); (spot, h) <- Seq((0, 8), (1, 9), (2, 10)); (m, e) <- Seq((0, 1), (25, 2)))
      yield f"$d,2015-01-01 $h%02d:$m%02d:00,${lng + spot * 0.001 + e * 0.00001}%.5f,${lat + e * 0.00001}%.5f,1"
    val csv = JobRunner.write(dir, "rest.csv", (rows ++ Seq("d1,2015-01-01 11:00:00,116.50000,39.80000,10000",
      "d2,not a time,116.30202,40.00002,1")).mkString("\n"))
    val output = new File(dir, "out")
    val (code, out) = JobRunner.run(dir, 180, "com.quariria.spark.ml.driver.dloc.gs_driver_residence",
      "--input", s"select * from csv.`${csv.getPath}`", "--output", output.getPath, "--dc", "100", "--distance", "3000", "--rho", "4")
    assertEquals(0, code)
    assertTrue(out.contains("去重后休息区域数据大小为6\n司机数2\n形成聚类中心数2\n"))
    // The middle spot is the core; the outer two are edge points 85 m from it.
    assertEquals(Set("d1\t116.401,39.900\t4", "d2\t116.301,40.000\t4"), JobRunner.parts(output).map(_.split("\t").take(3).mkString("\t")).toSet)
  }
}
