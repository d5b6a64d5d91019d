/*
 * Trains an L1-regularised logistic regression with SGD on a local Spark context from one LibSVM
 * file, then scores a second LibSVM file with its own linear scoring function and threshold. main
 * parses a threshold option with scopt and passes it to run. run trains, maps each test point to
 * several keyed pairs, and prints multiclass precision plus per-class counts summed with
 * reduceByKey.
 */
package com.quariria.spark.ml

import breeze.linalg.min
import org.apache.spark.mllib.classification.LogisticRegressionWithSGD
import org.apache.spark.mllib.evaluation.MulticlassMetrics
import org.apache.spark.mllib.optimization.L1Updater
import org.apache.spark.mllib.util.MLUtils
import org.apache.spark.{SparkConf, SparkContext}
import scopt.OptionParser

object LR {
  case class Params(threshold: String = "0.1")

  def main(args: Array[String]) {
    val defaultParams = Params()
    val sparkConf = new SparkConf().setAppName("LR").setMaster("local")
    val sc = new SparkContext(sparkConf)
    val parser = new OptionParser[Params]("mop") {
      head("MOP: an app for POI classification.")
      opt[String]("threshold")
        .text(s"predict threshold")
        .action((x, c) => c.copy(x))
    }

    // parse gives None on bad arguments, and the process then exits with status 1.
    parser.parse(args, defaultParams).map { params =>
      run(params, sc)
    } getOrElse {
      sys.exit(1)
    }

  }

  private def run(params: Params, sc: SparkContext) {
    val test = MLUtils.loadLibSVMFile(sc, "test_data_2")
    val data = MLUtils.loadLibSVMFile(sc, "test_data")
    // Weights 1.0 and 0.0 put every row in the first split, so training uses all of test_data.
    val splits = data.randomSplit(Array(1.0, 0.0), seed = 11L)
    val training = splits(0).cache()
    val lr = new LogisticRegressionWithSGD()
    lr.optimizer.setUpdater(new L1Updater)
    val model = lr.run(training)
    val mw = model.weights.toArray

    // Dot product over the shared prefix of features and weights, then thresholded
    def predict(point: org.apache.spark.mllib.regression.LabeledPoint): Double = {
      val fArray = point.features.toArray
      var pred:Double = 0.0
      // len is the last shared index: 5 features and 3 weights give 2, so indices 0 to 2 are
      // summed.
      val len = min(fArray.length,mw.length)-1
      for (  i <- 0 to len){
        pred +=  mw(i) * fArray(i)
      }
      // With the default threshold 0.1, a score of 0.25 gives 1.0 and exactly 0.1 gives 0.0.
      if (pred > params.threshold.toDouble) 1.0 else 0.0
    }

    val predictionAndLabels1 = test.map {
      case point =>
        (predict(point), point.label)
    }
    val xx = predictionAndLabels1.count()

    //  (1,1)      predict=label=0
    //  (0,1)      predict=label=1
    //  (-1,1)     predict!=label
    val predictionAndLabels2 = test.map {
      case point =>
        val prediction = predict(point)
        val label = point.label
        if (prediction == 0.0 && label == 0.0) (1, 1)
        else if (prediction == 1.0 && label == 1.0) (0, 1)
        else (-1, 1)
    }

    val labels = test.map{
      case point =>
        // The value 1 in each pair is a count that reduceByKey sums per key.
        if (point.label == 0.0) (1, 1) else (0, 1)
    }

    val preictions = test.map{
      case point =>
        if (predict(point) == 0.0) (1, 1) else (0, 1)
    }

    val metrics1 = new MulticlassMetrics(predictionAndLabels1)
    val precision1 = metrics1.precision
    println("Precision1 = " + precision1)

    val yy = predictionAndLabels2.count()

    val rightCounts = predictionAndLabels2.reduceByKey(_ + _).collectAsMap()
    println(s"right reducebykey = ")
    rightCounts.foreach(println)

    val labelCounts = labels.reduceByKey(_ + _).collectAsMap()
    println(s"labes = ")
    labelCounts.foreach(println)
    println(s"prediction = ")
    val predictionCounts = preictions.reduceByKey(_ + _).collectAsMap()
    predictionCounts.foreach(println)

    // Key 0 counts label or prediction 1.0 in rightCounts, predictionCounts and labelCounts, so
    // these two lines report on class 1.0. Map apply throws if a key never occurred.
    println(s" 0 down precision : ${1.0 * rightCounts(0) / predictionCounts(0)}")
    println(s" 0 down recall : ${1.0 * rightCounts(0) / labelCounts(0)}")

    // Key 1 marks label or prediction 0.0, so these lines report on class 0.0.
    println(s" 1 up precision : ${1.0 * rightCounts(1) / predictionCounts(1)}")
    println(s" 1 up recall : ${1.0 * rightCounts(1) / labelCounts(1)}")
  }

}
