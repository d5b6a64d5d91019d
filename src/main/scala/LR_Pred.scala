/*
 * Scores a LIBSVM dataset with a saved logistic regression model and writes each prediction beside
 * its original label as text files.
 */
package com.quariria.spark.ml

import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.SparkContext._
import org.apache.spark.mllib.classification.LogisticRegressionModel
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.util.MLUtils

object LR_Pred {
  def main(args: Array[String]) {
    // Listing two comma-separated masters lets the driver register with whichever standalone
    // master is active.
    val sparkConf = new SparkConf().setAppName("LR").setMaster("spark://spark01.cluster.example:7077,spark02.cluster.example:7077")
    val sc = new SparkContext(sparkConf)

    // Load data in LIBSVM format
    val data = MLUtils.loadLibSVMFile(sc, "/user/rd/dm/rf/pm_0409")

    val sameModel = LogisticRegressionModel.load(sc, "/user/rd/dm/mluser/lr_alltrain")

    //尝试重新预测
    val predictionAndLabels = data.map {
      case LabeledPoint(label, features) =>
        val prediction = sameModel.predict(features)
        (prediction, label)
    }

    println("\nHello World!\nHello\n")
    // Each line is a tuple's string form, (prediction,label); the save fails if the output
    // directory already exists.
    predictionAndLabels.saveAsTextFile("/user/rd/dm/mluser/lr/pred_result_alltrain")

  }
}
