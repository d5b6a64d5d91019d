package com.quariria.spark.ml.DBSCAN

import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert._
import org.junit.Test

class DbscanModelTest {

  @Test def findsTwoClustersAndPredictsPointsAndNoise(): Unit = {
    val sc = new SparkContext(new SparkConf().setAppName("dbscan").setMaster("local[2]"))
    try {
      val near = (0 until 6).map(i => (i.toLong, (i * 0.1, 0.0)))
      val far = (10 until 16).map(i => (i.toLong, (10 + (i - 10) * 0.1, 10.0)))
      val noise = Seq((99L, (50.0, 50.0)))
      val model = new DbscanModel(1.0, 5, sc.parallelize(near ++ far ++ noise))

      assertEquals(0L, model.predict((100L, (0.25, 0.1))))
      assertEquals(10L, model.predict((101L, (10.25, 10.1))))
      assertEquals(-1L, model.predict((102L, (50.0, 50.1))))
      assertEquals(Map(100L -> 0L, 101L -> 10L, 102L -> -1L),
        model.predict(sc.parallelize(Seq((100L, (0.25, 0.1)), (101L, (10.25, 10.1)), (102L, (50.0, 50.1))))).collect().toMap)

      // Point 4 (x 1.75) is no core but lies within eps of a core of each group: it joins cluster 0
      // and does not merge the right-hand group 5..8 into it.
      val bridged = Seq(0.0, 0.25, 0.5, 0.75, 1.75, 2.75, 3.0, 3.25, 3.5).zipWithIndex.map { case (x, i) => (i.toLong, (x, 0.0)) }
      assertEquals(5L, new DbscanModel(1.0, 3, sc.parallelize(bridged)).predict((100L, (3.1, 0.0))))
    } finally sc.stop()
  }
}
