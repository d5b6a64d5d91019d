package com.quariria.spark.ml.driver.dloc

import com.quariria.spark.ml.driver_strive_order.{gs_driver_strive, gs_driver_strive_loc, Cluster => OrderCluster, ForCluster => Orders}
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert._
import org.junit.Test

class DpcaTest {

  // Spots along 39.900, 85 m per 0.001 degree: F1 (5 orders), E, C1, C2 and F2 (5 orders), in
  // that order, so each core comes after a point of its own and E meets the nearer core C1 first.
  val spots = Seq(("116.397", 5), ("116.400", 1), ("116.399", 1), ("116.402", 1), ("116.404", 5))

  def lines(clusters: Array[Cluster]): Set[String] =
    clusters.map(c => Seq(c.order_core, c.order_rho, c.order_area, c.order_bias, c.order_count, c.order_rate).mkString(" ")).toSet

  def orderLines(clusters: Array[OrderCluster]): Set[String] =
    clusters.map(c => Seq(c.order_core, c.order_rho, c.order_area, c.order_bias, c.order_count, c.order_rate).mkString(" ")).toSet

  @Test def coresGatherTheirNearestPointsAndCountEachOrderOnce(): Unit = {
    val sc = new SparkContext(new SparkConf().setAppName("dpca").setMaster("local[2]"))
    try {
      val points = sc.parallelize(spots.map { case (lng, n) => new dloc("d1", "t", lng, "39.900", "1", n) }, 1)
      // Within 200 m, rho counts each order once: C1 and C2 have 7, so they are the cores; F1, F2
      // (6) and E (3) are edge points. E lies 85 m from C1 and 171 m from C2, so it joins C1. The
      // cores are equally dense, so each stays a root: C1 holds 7 of the 13 orders, C2 6.
      val twoClusters = Set("116.399,39.900 7 134.0 36.0 7 0.538", "116.402,39.900 7 142.0 26.0 6 0.462")
      assertEquals(twoClusters, lines(gs_driver_residence.DPCA(points, sc, 500, 200, 7)))
      assertEquals(twoClusters, lines(gs_driver_residence_loc.DPCA(points, sc, 500, 200, 7)))
      assertEquals(twoClusters, lines(testrest.DPCA(points, sc, 500, 200, 7)))

      val orders = sc.parallelize(spots.map { case (lng, n) => new Orders("d1", lng, "39.900", n) }, 1)
      assertEquals(twoClusters, orderLines(gs_driver_strive.DPCA(orders, sc, 500, 200, 7)))
      // gs_driver_strive_loc keeps the core among its members, so its bias also weighs the core
      // at distance 0.
      assertEquals(Set("116.399,39.900 7 134.0 62.0 7 0.538", "116.402,39.900 7 142.0 63.0 6 0.462"),
        orderLines(gs_driver_strive_loc.DPCA(orders, sc, 500, 200, 7)))
    } finally sc.stop()
  }
}
