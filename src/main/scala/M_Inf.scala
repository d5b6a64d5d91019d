/*
 * Reads two tab-separated files keyed by "userA#userB", joins each pair from "both" with its value
 * in "everyone" and with the reversed pair's value, turns each match into a ratio, sums the ratios
 * per first user and prints the 200 largest sums. Each intermediate RDD is cached and counted at
 * once, so every printed count also forces that step's work.
 */
package com.quariria.spark.ml

import org.apache.spark._
import org.apache.spark.SparkContext._

object M_Inf {
  def main(args: Array[String]) {
    val sparkConf = new SparkConf().setAppName("M").setMaster("spark://spark01.cluster.example:7077,spark02.cluster.example:7077")
    val sc = new SparkContext(sparkConf)

    // Repartitioning to the default parallelism spreads the input across partitions before the
    // joins.
    val everyone = sc.textFile("/user/rd/dm/spark/comment/everyone").repartition(sc.defaultParallelism).cache()
    val both = sc.textFile("/user/rd/dm/spark/comment/both").repartition(sc.defaultParallelism).cache()

    val jiaoji = both.map{
      s =>
        val key = s.split("\t")
        (key(0), key(1))
    }.cache()
    println("jiaoji count:"+jiaoji.count())

    val sing = everyone.map{
      s =>
        val key = s.split("\t")
        (key(0), key(1))
    }.cache()
    println("sing count: " + sing.count())

    // Swaps "userA#userB" to "userB#userA" so the later join finds the reverse pair; keys without
    // "#" throw.
    val sing_reverse = everyone.map{
      s =>
        val key = s.split("\t")
        (key(0).split("#")(1)+"#"+key(0).split("#")(0), key(1))
    }.cache()
    println("sing_reverse count: "+sing_reverse.count())

    // userA#userB
    // (userA#userB, 123)
    // (userA#userB, 625)
    // ==> (userA#userB, (123, 625))  (pair1)
    val a = jiaoji.join(sing)
    println("a count: "+a.count())

    //(userA#userB, ((pair1), 2531))
    val b = a.join(sing_reverse)
    println("b count : "+b.count())

    // Float division: for (123, 625) and 2531, 100*123/625/2531 ≈ 0.0078; a zero denominator gives
    // Infinity or NaN.
    val c = b.mapValues{
      s =>
        //(pair1) >> (123)
        100*(s._1._1.toFloat)/(s._1._2.toFloat)/(s._2.toFloat)
    }.cache()
    println("c count :"+c.count())

    // Only the first user of each key is kept, so reduceByKey sums all of that user's ratios.
    val sorted=c.map{
      input =>
        val(key, value) = input
        (key.split("#")(0), value)
    }.reduceByKey(_+_,sc.defaultParallelism)

    // take(200) brings the 200 highest sums to the driver, in descending order.
    val topK = sorted.sortBy(_._2, false).take(200)
    topK.foreach(println)

  }

}
