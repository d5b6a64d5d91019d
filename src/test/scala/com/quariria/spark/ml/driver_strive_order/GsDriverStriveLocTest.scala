package com.quariria.spark.ml.driver_strive_order

import java.io.File

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

class GsDriverStriveLocTest {

  @Test def writesFullClusterLinesPerDriver(): Unit = {
    val dir = JobRunner.tempDir()
    // d1: three orders at 116.400, one at 116.405 (427 m), one at 116.410; d2: a single order.
    JobRunner.write(dir, "driver_loc/strive", Seq("d1\t116.40001\t39.90001", "d1\t116.40002\t39.90001", "d1\t116.40003\t39.90001",
      "d1\t116.40501\t39.90001", "d1\t116.41001\t39.90001", "d2\t116.30001\t40.00001").mkString("\n"))
    val (code, out) = JobRunner.run(dir, 120, "com.quariria.spark.ml.driver_strive_order.gs_driver_strive_loc")
    assertEquals(0, code)
    assertTrue(out.startsWith("合并坐标后订单数据大小为4\n"))
    // The middle spot (rho 5) draws both others, and each order counts once, so all five make a
    // rate of 1. A lone point is a cluster of its own.
    assertEquals(Set("d1\t116.405,39.900\t5\t341.0\t170.0\t5\t1.000", "d2\t116.300,40.000\t1\t0.0\t0.0\t1\t1.000"),
      JobRunner.parts(new File(dir, "spark_loc/driver_residence_strive")).toSet)
  }
}
