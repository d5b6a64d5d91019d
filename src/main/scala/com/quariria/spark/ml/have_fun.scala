/*
 * Runs two local Spark demos on pair RDDs and prints the results as lists: first summing values
 * per key with reduceByKey, then an inner join of two RDDs on their keys.
 */
package com.quariria.spark.ml
import org.apache.spark.{SparkConf, SparkContext}

object have_fun {

  def main(args: Array[String]) {
    val sparkConf = new SparkConf().setAppName("have_fun").setMaster("local[2]")
    val sc = new SparkContext(sparkConf)

//    reduceByKey
    val rdd = sc.parallelize(List(('a',1),('a',2),('b',3),('b',4)))
    println(rdd.count())
    val rddredbykey = rdd.reduceByKey((x,y) => x+y)
    println(rddredbykey.collect().toList)
//    join
    val rdd1 = sc.parallelize(List(('a',1),('a',2),('b',3),('b',4)))
    val rdd2 = sc.parallelize(List(('a',5),('a',6),('b',7),('b',8)))
    // The inner join pairs every value for a key on one side with every value on the other, so 'a'
    // yields (1,5), (1,6), (2,5) and (2,6).
    val join = rdd1.join(rdd2)
    println(join.collect().toList)
    // Prints the RDD's description, not its elements.
    println(join)
  }}
