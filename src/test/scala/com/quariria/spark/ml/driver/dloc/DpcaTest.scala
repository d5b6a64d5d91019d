package com.quariria.spark.ml.driver.dloc

import com.quariria.spark.ml.driver_strive_order.{gs_driver_strive, gs_driver_strive_loc, ForCluster => Orders}
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert._
import org.junit.Test

class DpcaTest {

  // Spots 85 m apart along 39.900: A, B (core) and C; D, E (core) and F 854 m further east; O far.
  val spots = Seq(("116.400", 1), ("116.401", 2), ("116.402", 1), ("116.500", 1), ("116.409", 1), ("116.410", 3), ("116.411", 1))

  def lines(clusters: Array[Cluster]): Set[String] =
    clusters.map(c => Seq(c.order_core, c.order_rho, c.order_area, c.order_bias, c.order_count, c.order_rate).mkString(" ")).toSet

  @Test def coresGatherTheirEdgePointsAndLinkWithinTheDistance(): Unit = {
    val sc = new SparkContext(new SparkConf().setAppName("dpca").setMaster("local[2]"))
    try {
      val points = sc.parallelize(spots.map { case (lng, n) => new dloc("d1", "t", lng, "39.900", "1", n) }, 1)
      // rho counts a spot's own orders twice: B 2+2+1+1 = 6, E 8; A, C, D, F (4 or 5) are edge
      // points of the core within 100 m; O (2) is an outlier in no cluster. Within 500 m B stays
      // a root: area (85+85)/6, bias of those distances, rate 6 of the 10 orders.
      val twoClusters = Set("116.401,39.900 6 28.0 36.0 6 0.600", "116.410,39.900 8 21.0 34.0 8 0.800")
      assertEquals(twoClusters, lines(gs_driver_residence.DPCA(points, sc, 500, 100, 6)))
      // The copies in gs_driver_residence_loc and testrest link the points on the driver as well.
      assertEquals(twoClusters, lines(gs_driver_residence_loc.DPCA(points, sc, 500, 100, 6)))
      assertEquals(twoClusters, lines(testrest.DPCA(points, sc, 500, 100, 6)))
      // Within 3000 m B links to the denser core E, so one cluster holds both groups.
      assertEquals(Seq("116.410,39.900"), gs_driver_residence.DPCA(points, sc, 3000, 100, 6).map(_.order_core).toSeq)

      // gs_driver_strive_loc counts a spot's own orders once, and a root with no members is a
      // cluster too; gs_driver_strive keeps the rule above.
      val orders = sc.parallelize(spots.map { case (lng, n) => new Orders("d1", lng, "39.900", n) }, 1)
      assertEquals(Seq("6", "8"), gs_driver_strive.DPCA(orders, sc, 500, 100, 6).map(_.order_rho).toSeq.sorted)
      assertEquals(Seq("1", "4", "5"), gs_driver_strive_loc.DPCA(orders, sc, 500, 100, 4).map(_.order_rho).toSeq.sorted)
    } finally sc.stop()
  }
}
