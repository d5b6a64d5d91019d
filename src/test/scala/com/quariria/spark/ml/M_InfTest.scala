package com.quariria.spark.ml

import java.io.File

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

/** Needs the standalone cluster of stubs/spark-cluster.sh. */
class M_InfTest {

  @Test def sumsTheInfluenceOfPairsThatHaveAReverseOnTheCluster(): Unit = {
    val comments = new File("/user/rd/dm/spark/comment")
    JobRunner.write(comments, "everyone", "a#b\t625\nb#a\t2531\na#c\t100\nc#a\t50\nb#c\t10\n")
    JobRunner.write(comments, "both", "a#b\t123\nb#a\t200\na#c\t20\nb#c\t5\n")
    val (code, out) = JobRunner.run(JobRunner.tempDir(), 300, "com.quariria.spark.ml.M_Inf")
    assertEquals(0, code)
    // b#c has no c#b, so it drops out of the second join; a sums 100*123/625/2531 and 100*20/100/50
    // and comes first, as the highest sum.
    assertEquals(Seq("jiaoji count:4", "sing count: 5", "sing_reverse count: 5", "a count: 4", "b count : 3", "c count :3"),
      out.split("\n").take(6).toSeq)
    assertEquals(Seq("(a,0.40777558)", "(b,0.012643225)"), out.split("\n").drop(6).toSeq)
  }
}
