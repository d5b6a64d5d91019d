/*
 * Runs the testrest job on two drivers' tracks under driver_loc/add, then checks the counts it
 * prints and the two part directories it writes under spark_loc. The fifth field of each track row
 * is a state: rows with 10000 and 9999 feed the last12 pairing, while t2's row with 123 appears in
 * neither output.
 */
package com.quariria.spark.ml.driver.dloc

import java.io.File

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

class TestrestTest {

  @Test def writesFirstPointsAfterTheNightAndFirstLastByState(): Unit = {
    val dir = JobRunner.tempDir()
    JobRunner.write(dir, "driver_loc/add", Seq(
      "t1\t2015-01-01 20:00:00\t116.40001\t39.90001\t1", "t1\t2015-01-01 22:00:00\t116.41001\t39.90001\t10000",
      "t1\t2015-01-02 06:00:00\t116.42001\t39.90001\t1", "t1\t2015-01-02 06:30:00\t116.43001\t39.90001\t9999",
      "t1\t2015-01-02 07:00:00\t116.44001\t39.90001\t1", "t2\t2015-01-01 08:00:00\t116.30001\t40.00001\t1",
      "t2\t2015-01-01 08:30:00\t116.31001\t40.00001\t9999", "t2\t2015-01-01 09:00:00\t116.32001\t40.00001\t1",
      "t2\t2015-01-01 09:30:00\t116.30101\t40.00001\t1", "t2\t2015-01-01 09:40:00\t116.30001\t40.00001\t123").mkString("\n"))
    val (code, out) = JobRunner.run(dir, 120, "com.quariria.spark.ml.driver.dloc.testrest")
    assertEquals(0, code)
    // t1's first point comes after its last (key 0), t2's before (key 1); t1's ends lie 853 m
    // apart (3), t2's 85 m, under 0.3 km (2).
    assertTrue(out.startsWith("轨迹数据大小为2\n司机数4\n"))
    assertEquals((0 to 3).map(k => s"对比时间人数$k\t1").toSet, out.split("\n").filter(_.startsWith("对比")).toSet)
    // t1's first point is taken from the morning of 2 January, after its evening points, and
    // coordinates come back cut to three decimals.
    assertEquals(Set("t1\t2015-01-02 06:00:00\t116.420\t39.900\t1", "t2\t2015-01-01 08:00:00\t116.300\t40.000\t1"),
      JobRunner.parts(new File(dir, "spark_loc/driver_residence_first12")).toSet)
    // Each 9999-state point is paired with the driver's earlier 10000-state point, which for t1 is
    // the 22:00 one; t2 has no such point, so its pair reads NULL, 0, 0.
    assertEquals(Set("t1\t2015-01-02 06:30:00\t116.430\t39.900\t2015-01-01 22:00:00\t116.410\t39.900",
      "t2\t2015-01-01 08:30:00\t116.310\t40.000\tNULL\t0\t0"), JobRunner.parts(new File(dir, "spark_loc/driver_residence_last12")).toSet)
  }
}
