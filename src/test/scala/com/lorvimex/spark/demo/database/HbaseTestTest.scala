/*
 * Loads five cells into HBase with a stub loader script, then runs the HbaseTest job and checks
 * that its scan returns only the three cells inside its time range. Both steps go through
 * JobRunner, each in a JVM of its own, and the loader's exit code is checked first.
 */
package com.lorvimex.spark.demo.database

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

/** Needs the HBase of stubs/hbase.sh. */
class HbaseTestTest {

  @Test def scansOnlyTheCellsInsideTheTimeRange(): Unit = {
    val dir = JobRunner.tempDir()
    val cells = Seq("r0,1409638300000,early", "r1,1409638347395,v1", "r2,1409638350000,v2", "r3,1409638355342,v3", "r4,1409638355343,end")
    val (loaded, _) = JobRunner.run(dir, 180, Seq("scala.tools.nsc.MainGenericRunner", "-nc", "-usejavacp",
      new java.io.File(JobRunner.root, "stubs/HbaseLoader.scala").getPath) ++ cells: _*)
    assertEquals(0, loaded)

    val (code, out) = JobRunner.run(dir, 300, "com.lorvimex.spark.demo.database.HbaseTest")
    assertEquals(0, code)
    // The count line must end in a newline, so a count such as 30 does not match.
    assertTrue(out.contains("-----------count-------3\n"))
    // The range's end is exclusive, so r4 is left out with r0.
    assertEquals(Seq("(r1,[r1/cf:a/1409638347395/Put/vlen=2/seqid=0])", "(r2,[r2/cf:a/1409638350000/Put/vlen=2/seqid=0])",
      "(r3,[r3/cf:a/1409638355342/Put/vlen=2/seqid=0])", "fininsh 1"), out.split("\n").takeRight(4).toSeq)
    assertFalse(out.contains("r0") || out.contains("r4"))
  }
}
