/*
 * Exercises DiDiKMeans in three ways: in this JVM on a text file of named points, through
 * JobRunner on a SQL query over a CSV, and directly through its scaling helpers. The kmeans helper
 * runs main with k 2 plus any extra options, captures Console output and reads the output folder's
 * part lines split on commas. The points form two groups, p1 to p3 near (1,1) and p4 to p6 near
 * (10,10).
 */
package com.quariria.spark.ml

import java.io.{ByteArrayOutputStream, File}

import com.quariria.spark.JobRunner
import org.apache.spark.mllib.linalg.Vectors
import org.junit.Assert._
import org.junit.Test

class DiDiKMeansTest {

  @Test def labelsTextRowsPlainAndScaledAndExitsWithoutK(): Unit = {
    val dir = JobRunner.tempDir()
    val input = JobRunner.write(dir, "pts.txt", "p1 1.0 1.0\np2 1.2 0.8\n\np3 0.9 1.1\nskip(1) 5 5\np4 10.0 10.0\np5 10.5 9.5\np6 9.8 10.2\n")
    def kmeans(name: String, extra: String*): (Seq[Array[String]], String) = {
      val output = new File(dir, name)
      val out = new ByteArrayOutputStream()
      Console.withOut(out)(DiDiKMeans.main((Seq("-k", "2", "--input", input.getPath, "--output", output.getPath) ++ extra).toArray))
      (JobRunner.parts(output).map(_.split(",")), out.toString("UTF-8"))
    }

    // Empty lines and lines with "(1)" are dropped; the cluster index is appended to each row.
    val (rows, out) = kmeans("plain")
    assertEquals(Seq("p1", "p2", "p3", "p4", "p5", "p6"), rows.map(_.head))
    assertEquals(4, rows.head.length)
    // The set is {1} only when each group has a single label, and the next check makes the two
    // groups' labels differ.
    assertEquals(Set(1, 1), Set(rows.take(3).map(_.last).distinct.size, rows.drop(3).map(_.last).distinct.size))
    assertNotEquals(rows.head.last, rows.last.last)
    // Each cluster holds 3 of the 6 rows, so "3 50.00000%" prints twice.
    assertEquals(2, "3     50.00000%".r.findAllIn(out).size)

    // Random initialisation may settle anywhere; scaling shows in the statistics and the
    // centers, printed scaled and then back in the input's units.
    val (scaledRows, scaledOut) = kmeans("scalar", "--scalar", "true", "--initMode", "Random")
    // Rows match the plain run in every field except the last one, the cluster label.
    assertEquals(rows.map(_.init.toSeq), scaledRows.map(_.init.toSeq))
    assertTrue(scaledRows.forall(r => Set("0", "1").contains(r.last)))
    assertTrue(scaledOut.contains("with Params(" + input.getPath + "," + new File(dir, "scalar").getPath + ",\\s+,null,0,2,15,true,Random)"))
    assertTrue(scaledOut.contains(" *Max[1.0,1.0]"))
    // Four matches: each of the two centers is printed once scaled and once unscaled.
    assertEquals(4, "聚类:".r.findAllIn(scaledOut).size)

    val (code, _) = JobRunner.run(dir, 60, "com.quariria.spark.ml.DiDiKMeans", "--input", input.getPath, "--output", "none")
    assertEquals(1, code)
    assertTrue(JobRunner.read(new File(dir, "stderr.log")).contains("Missing option --k"))
  }

  @Test def clustersTheRowsOfAHiveQueryLessTheDeletedColumns(): Unit = {
    val dir = JobRunner.tempDir()
    val csv = JobRunner.write(dir, "km.csv", "p1,1.0,1.0,2015,1,1\np2,1.2,0.8,2015,1,1\np3,0.9,1.1,2015,1,1\n" +
      "p4,10.0,10.0,2015,1,2\np5,10.5,9.5,2015,1,2\np6,9.8,10.2,2015,1,2\n")
    val output = new File(dir, "out")
    // delNum 3 drops the three trailing date columns, leaving the two coordinates, as the printed
    // first matrix row [1.0,1.0] shows.
    val (code, out) = JobRunner.run(dir, 180, "com.quariria.spark.ml.DiDiKMeans", "-k", "2", "--delNum", "3",
      "--sql", s"select * from csv.`${csv.getPath}`", "--output", output.getPath)
    assertEquals(0, code)
    assertTrue(out.contains("martrix first row is  [1.0,1.0]  ---"))
    val rows = JobRunner.parts(output).map(_.split(","))
    assertEquals(Seq("p1", "p2", "p3", "p4", "p5", "p6"), rows.map(_.head))
    assertEquals(7, rows.head.length)
    assertEquals(Seq(1, 1), Seq(rows.take(3), rows.drop(3)).map(_.map(_.last).distinct.length))
    assertNotEquals(rows.head.last, rows.last.last)
  }

  @Test def scalingDividesByTheColumnMaximumAndReverses(): Unit = {
    val max = Vectors.dense(4, 10)
    assertEquals(Vectors.dense(0.5, 0.5), DiDiKMeans.transformScalarVector(max, Vectors.dense(2, 5)))
    assertEquals(Vectors.dense(2, 5), DiDiKMeans.reverseScalarVector(max, Vectors.dense(0.5, 0.5)))
    val zero = DiDiKMeans.transformScalarVector(Vectors.dense(0, 0), Vectors.dense(1, 0))
    // A zero maximum divides as doubles do, so 1/0 gives positive infinity and 0/0 gives NaN.
    assertTrue(zero(0).isPosInfinity && zero(1).isNaN)
  }
}
