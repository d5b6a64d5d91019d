package com.quariria.spark.ml.driver_strive_order

import java.io.{ByteArrayOutputStream, File}

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

class GsDriverStriveTest {

  @Test def clustersMergedOrderPointsWithinTheGivenDistance(): Unit = {
    val dir = JobRunner.tempDir()
    // Orders per spot: d1 has two cores 854 m apart (rho 5 and 6), each between two single orders
    // 85 m away; d2 has one core (rho 5) between two single orders.
    val spots = Seq(("d1", 116.399, 39.9, 1), ("d1", 116.400, 39.9, 3), ("d1", 116.401, 39.9, 1), ("d1", 116.409, 39.9, 1),
      ("d1", 116.410, 39.9, 4), ("d1", 116.411, 39.9, 1), ("d2", 116.299, 40.0, 1), ("d2", 116.300, 40.0, 3), ("d2", 116.301, 40.0, 1))
    val lines = for ((d, lng, lat, n) <- spots; i <- 0 until n)
      yield (Seq.fill(18)("x").updated(1, d) ++ Seq(f"${lng + i * 0.00001}%.5f", f"$lat%.5f") ++ Seq.fill(4)("x")).mkString("|")
    val input = JobRunner.write(dir, "strive.txt", lines.mkString("\n"))

    def strive(distance: String): Set[String] = {
      val output = new File(dir, "out" + distance)
      Console.withOut(new ByteArrayOutputStream())(gs_driver_strive.main(Array("--input", input.getPath,
        "--output", output.getPath, "--dc", "100", "--distance", distance, "--rho", "5")))
      JobRunner.parts(output).toSet
    }
    // Within 3000 m the weaker core links to the stronger one; within 500 m it stays a root. Each
    // line: driver, core, rho, mean distance, its deviation, orders and their share of the driver's.
    val d2 = "d2\t116.300,40.000\t5\t34.0\t32.0\t5\t1.000"
    assertEquals(Set("d1\t116.410,39.900\t6\t403.0\t334.0\t11\t1.000", d2), strive("3000"))
    assertEquals(Set("d1\t116.400,39.900\t5\t34.0\t32.0\t5\t0.455", "d1\t116.410,39.900\t6\t28.0\t32.0\t6\t0.545", d2), strive("500"))
  }
}
