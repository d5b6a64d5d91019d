/*
 * Trains a logistic regression model locally on four LibSVM points and saves it in the fixed
 * folder where LR_Pred reads it. It then runs LR_Pred through JobRunner, expecting one pair per
 * point, in input order, whose two values match the point's label.
 */
package com.quariria.spark.ml

import java.io.File

import com.quariria.spark.JobRunner
import org.apache.commons.io.FileUtils
import org.apache.spark.mllib.classification.LogisticRegressionWithLBFGS
import org.apache.spark.mllib.util.MLUtils
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert._
import org.junit.Test

/** Needs the standalone cluster of stubs/spark-cluster.sh. */
class LR_PredTest {

  @Test def predictsEachPointWithTheSavedModelOnTheCluster(): Unit = {
    val data = JobRunner.write(new File("/user/rd/dm/rf"), "pm_0409", "1 1:1.0 2:0.5\n0 1:-1.0 2:0.3\n1 1:0.8 2:0.1\n0 1:-0.7 2:0.9\n")
    val modelDir = new File("/user/rd/dm/mluser/lr_alltrain")
    val output = new File("/user/rd/dm/mluser/lr/pred_result_alltrain")
    // Both folders are removed first, because Spark refuses to save a model or text output into a
    // folder that exists.
    Seq(modelDir, output).foreach(FileUtils.deleteDirectory)
    val sc = new SparkContext(new SparkConf().setAppName("train").setMaster("local[2]"))
    try new LogisticRegressionWithLBFGS().run(MLUtils.loadLibSVMFile(sc, data.getPath)).save(sc, modelDir.getPath)
    finally sc.stop()

    val (code, out) = JobRunner.run(JobRunner.tempDir(), 300, "com.quariria.spark.ml.LR_Pred")
    assertEquals(0, code)
    assertTrue(out.contains("Hello World!"))
    assertEquals(Seq("(1.0,1.0)", "(0.0,0.0)", "(1.0,1.0)", "(0.0,0.0)"), JobRunner.parts(output))
  }
}
