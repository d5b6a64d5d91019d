/*
 * Starts a local Spark context, then runs Scala language examples: a filtered for-comprehension,
 * tuple destructuring over a map, parallel iteration and list pattern matches. It ends by setting
 * random-forest parameter values.
 */
package com.quariria.spark.ml

import org.apache.spark.{SparkContext, SparkConf}

object rf_test {

  def main(args: Array[String]) {

    val sparkConf = new SparkConf().setAppName("rf_test").setMaster("local[2]")
    val sc = new SparkContext(sparkConf)

    // Keeps the even numbers from 2 to 10 and squares them, giving Vector(4, 16, 36, 64, 100).
    val dd = for (x <- 2 to 10; if x % 2 == 0) yield x * x
    println(dd)

    val m = Map(1 -> ("ann", 20), 2 -> ("ben", 30), 3 -> ("cal", 40))
    //遍历thrid
    for ((k, (s, v)) <- m) printf("%d: (%s,%d)\n", k, s, v)
    //并行化操作
    for (i <- (1 to 10).par) println(i)

    val list = List("A", "B", "C")
    // Matches any three-element list that starts with "A" and ends with "C"; any other list would
    // throw a MatchError.
    list match {
      case List("A", _, "C") => println("ok")
    }

    // Binds x to 1; the pattern throws a MatchError unless the list has exactly two elements and
    // the second is 2.
    val List(x, 2) = List(1, 2)
    println(x)

    val list2 = List(1, 3, 5, 7)
    if (list2.contains(3)) println("contain"+3)

// Empty categoricalFeaturesInfo indicates all features are continuous.
    val numClasses = 3
    val categoricalFeaturesInfo = Map[Int, Int]()
    val numTrees = 30
    val featureSubsetStrategy = "auto" // Let the algorithm choose.
    val impurity = "gini"
    val maxDepth = 4
    val maxBins = 32

  }

}
