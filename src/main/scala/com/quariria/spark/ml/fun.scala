/*
 * Runs a local two-thread Spark job that counts four key-value pairs, then sums values per key
 * with reduceByKey.
 */
package com.quariria.spark.ml
import org.apache.spark.{SparkContext, SparkConf}

object fun {

  def main(args: Array[String]) {
    val sparkConf = new SparkConf().setAppName("fun").setMaster("local[2]")
    val sc = new SparkContext(sparkConf)
    //    reduceByKey
    val rdd = sc.parallelize(List(('a',1),('a',2),('b',3),('b',4)))
    print(rdd.count())
    // Sums values per key, so 'a' gives 1+2=3 and 'b' gives 3+4=7.
    val rddredbykey = rdd.reduceByKey((x,y) => x+y)
    rddredbykey.collect()


  }

}
