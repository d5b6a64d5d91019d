/*
 * Runs a local Spark job on four threads. It counts the lines of a text file. It then pairs each
 * word with 2, sums the values for each word, sorts the words by their totals in descending order
 * and prints them. It also sums numbers in an accumulator before stopping the context.
 */
package com.quariria.spark.demo

import org.apache.log4j.{Level, Logger}
import org.apache.spark._
import org.apache.spark.SparkContext._

object SparkDemo {

  def main(args: Array[String]): Unit = {
    //Unit相当于java中的void。实际上还是有一点区别的。Unit表示无值，和其他语言中void等同。用作不返回任何结果的方法的结果类型。
    //Unit只有一个实例值，写成(）。
    Logger.getRootLogger.setLevel(Level.WARN)

    val master = "local[4]"
    val appName = "Demo"
    val conf = new SparkConf()
      .setAppName(appName)
      .setMaster(master)
      .set("spark.cores.max", "2")
      .set("spark.executor.memory", "1g")
      .set("v","")

    val sc = new SparkContext(conf)

    val num = sc.textFile("src/main/resources/workcount.txt").count()
    println(num)

    val text = List("aa", "bb", "aa", "cc")
    val rdd = sc.parallelize(text).map((_, 2))
    // Swapping each pair to (count, word) lets sortByKey order by count. Swapping back restores
    // (word, count), so ("aa", 4) comes first and is followed by the totals of 2.
    val sorted = rdd.reduceByKey(_ + _).map(x => (x._2, x._1)).sortByKey(false).map(x => (x._2, x._1))
    val result = sorted.collect()
    result.foreach(r => printf("(key:%s val:%d)\n", r._1, r._2))

    val accum = sc.accumulator(0)
    // The tasks add to the accumulator, and once this foreach action finishes the driver sees a
    // total of 10.
    sc.parallelize(Array(1, 2, 3, 4)).foreach(x => accum += x)

    sc.broadcast(())

    sc.stop()
  }

}
