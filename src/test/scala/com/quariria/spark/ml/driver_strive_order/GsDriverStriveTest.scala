package com.quariria.spark.ml.driver_strive_order

import java.io.{ByteArrayOutputStream, File}

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

class GsDriverStriveTest {

  @Test def clustersMergedOrderPointsWithinTheGivenDistance(): Unit = {
    val dir = JobRunner.tempDir()
    // Orders per spot: d1 has two cores 854 m apart (rho 7 and 9), each with an edge point 85 m
    // away; d2 has one core and one edge point.
    val spots = Seq(("d1", 116.400, 39.9, 3), ("d1", 116.401, 39.9, 1), ("d1", 116.410, 39.9, 4), ("d1", 116.411, 39.9, 1),
      ("d2", 116.300, 40.0, 3), ("d2", 116.301, 40.0, 1))
    val lines = for ((d, lng, lat, n) <- spots; i <- 0 until n)
      yield (Seq.fill(18)("x").updated(1, d) ++ Seq(f"${lng + i * 0.00001}%.5f", f"$lat%.5f") ++ Seq.fill(4)("x")).mkString("|")
    val input = JobRunner.write(dir, "strive.txt", lines.mkString("\n"))

    def strive(distance: String): Set[String] = {
      val output = new File(dir, "out" + distance)
      Console.withOut(new ByteArrayOutputStream())(gs_driver_strive.main(Array("--input", input.getPath,
        "--output_first", output.getPath, "--dc", "100", "--distance", distance, "--rho", "7")))
      JobRunner.parts(output).toSet
    }
    // Within 3000 m the weaker core links to the stronger one; within 500 m it stays a root.
    assertEquals(Set("d1\t116.410,39.900\t9", "d2\t116.300,40.000\t7"), strive("3000"))
    assertEquals(Set("d1\t116.400,39.900\t7", "d1\t116.410,39.900\t9", "d2\t116.300,40.000\t7"), strive("500"))
  }
}
