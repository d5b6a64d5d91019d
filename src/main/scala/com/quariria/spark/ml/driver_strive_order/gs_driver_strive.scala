/*
 * Clusters each driver's GPS points into frequent locations with a density-peak scheme and writes
 * one text line per cluster. run reads pipe-delimited records, rounds the coordinates to three
 * decimals and merges repeats per driver and cell into weighted ForCluster points, then calls DPCA
 * once per driver. DPCA collects and broadcasts that driver's points and computes each point's
 * weighted density. It classes each point as core, edge or outlier, links each to a denser point,
 * and follows the links to a root that becomes the cluster centre. The shared DecimalFormat df
 * rounds parser coordinates under a lock and also formats cluster rates.
 */
package com.quariria.spark.ml.driver_strive_order

import java.text.SimpleDateFormat

import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.rdd._
import scala.collection.mutable.ArrayBuffer
import scala.math._
import org.apache.spark.sql.Row
import scopt.OptionParser

object gs_driver_strive {

  /**
   * Pi to seven decimals, used by rad and so by every distance.
   */
  val PI = 3.1415926
  /**
   * Kilometres; sphere_distance multiplies by this and then by 1000, so every distance in this
   * object is in whole metres.
   */
  val EARTH_RADIUS = 6378.137
  /**
   * Degree threshold on the difference of lng+lat sums, checked before each haversine call in
   * DPCA.
   */
  val max_diff = 0.03
  val df = new java.text.DecimalFormat()
  df.setMaximumFractionDigits(3)
  df.setMinimumFractionDigits(3)
  val sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
  /**
   * In metres, like sphere_distance results; DPCA receives run's value through its own
   * MAX_DISTANCE parameter, which shadows this one.
   */
  val MAX_DISTANCE = 3000.0
  //计算密度的半径
  val MIN_DIFF = 0.3
  val MIN_DC = 0.1
  //用作超参
  val MIN_TS = 20
  val MAX_DIS = 650
  case class Params(input: String = null,
                    output: String = null,
                    outputfirst: String = null,
                    dc:String =null,
                    distance:String = null,
                    rho:String = null,
                    delta:String = null)


  def main(args: Array[String]) {
    val defaultParams = Params()

    // Only --input is required; the other options stay null when absent, and run fills in defaults
    // for distance, dc and rho.
    val parser = new OptionParser[Params]("Driver") {
      head("Order Cluster")
      opt[String]("input")
        .required()
        .text(s"input data of driver gps ")
        .action((x, c) => c.copy(input = x))
      opt[String]("output")
        .text(s"output data of cluster")
        .action((x, c) => c.copy(output = x))
      opt[String]("output_first")
        .text(s"output data of input")
        .action((x, c) => c.copy(outputfirst = x))
      opt[String]("delta")
        .text(s"time delta")
        .action((x, c) => c.copy(delta = x))
      opt[String]("dc")
        .text(s"dc")
        .action((x, c) => c.copy(dc = x))
      opt[String]("distance")
        .text(s"distance")
        .action((x, c) => c.copy(distance = x))
      opt[String]("rho")
        .text(s"rho")
        .action((x, c) => c.copy(rho = x))
    }
    // parse yields None on unknown options or a missing --input, and the job then exits with
    // status 1 before any Spark context exists.
    parser.parse(args, defaultParams).map { params =>
      run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }

  def LocFun(line: Row) = df.synchronized {
    // Three decimals merge points into cells of about 111 m of latitude. DecimalFormat rounds
    // half-even, so 116.40749 becomes 116.407. It is not thread-safe, so tasks take turns on df.
    val lng = df.format(line.getString(2).toDouble)
    val lat = df.format(line.getString(3).toDouble)
    new ForCluster(line.getString(0), lng, lat, 1)
  }

  def LocFunFile(line: String) = df.synchronized {
    // split takes a regex, so the pipe is escaped; field 1 is the driver id and fields 18 and 19
    // are longitude and latitude, rounded as in LocFun.
    val parts = line.split("\\|")
    val lng = df.format(parts(18).toDouble)
    val lat = df.format(parts(19).toDouble)
    new ForCluster(parts(1), lng, lat, 1)
  }

  def LocFunFile_test(line: String) = df.synchronized {
    // Tab-separated variant where fields 0, 2 and 3 hold driver, longitude and latitude.
    val parts = line.split('\t')
    val lng = df.format(parts(2).toDouble)
    val lat = df.format(parts(3).toDouble)
    new ForCluster(parts(0), lng, lat, 1)
  }

  def rad(d: Double) = {
    d * PI / 180.0
  }

  /**
   * Haversine distance: a and b are the latitude and longitude differences in radians and s is the
   * central angle, scaled to km and then to a rounded metre. Example: 0.001 degree of latitude
   * gives 6378.137 × 0.0000174533 × 1000 ≈ 111 m. max(s, -s) returns the absolute value.
   */
  def sphere_distance(lng1: Double, lat1: Double, lng2: Double, lat2: Double) = {
    val radlat1 = rad(lat1)
    val radlat2 = rad(lat2)
    val a = radlat1 - radlat2
    val b = rad(lng1) - rad(lng2)
    var s = 2 * asin(sqrt(pow(sin(a / 2), 2) + cos(radlat1) * cos(radlat2) * pow(sin(b / 2), 2)))
    s = s * EARTH_RADIUS
    s = round(s * 1000)
    max(s, -s)
  }

  /**
   * Points are already merged per driver and cell, so within one driver's data this key is unique
   * and indexes both index_map and rho_map.
   */
  def getkey(order: ForCluster): String = {
    order.lng + "_" + order.lat
  }

  /**
   * Walks parent links until it reaches a self-linked index. Each link DPCA sets goes to a point
   * of strictly higher rho or to the point itself, so the walk ends at a root; links are not
   * compressed.
   */
  def find_set(index: Int, Target_node: Array[Int]): Int = {
    var result = index
    while (result != Target_node(result)) {
      result = Target_node(result)
    }
    result
  }

  /**
   * Works on one driver's points, which are all collected to the driver program and broadcast;
   * each point then scans the whole array.
   */
  def DPCA(data: RDD[ForCluster], sc: SparkContext, MAX_DISTANCE: Double, MIN_DC: Double, RHO: Int): Array[Cluster] = {
    val result = new ArrayBuffer[Cluster]
    val data_array = data.collect()
    val data_broadcast = sc.broadcast(data_array)
    val index_map = new scala.collection.mutable.HashMap[String, Int]()
    // Maps each cell key to its position in data_array; Target_node and Point_Cluster are indexed
    // by these positions.
    for (i <- 0 to data_array.length - 1) index_map += getkey(data_array(i)) -> i
    val index_broadcast = sc.broadcast(index_map)
    //    计算密度
    val rho_map = data.map { order =>
      val points = data_broadcast.value
      var count = 0
      val lng = order.lng.toDouble
      val lat = order.lat.toDouble
      points.foreach { data =>
        val d_lng = data.lng.toDouble
        val d_lat = data.lat.toDouble
        // Cheap prefilter: only pairs whose lng+lat sums differ by at most 0.03 degree get the
        // haversine call. The point itself is also in the array at distance 0, so its own count is
        // part of its rho whenever MIN_DC is above 0.
        if (abs(lng + lat - d_lat - d_lng) <= max_diff)
          // Distances are whole metres, so with the default dc of 0.1 only pairs at 0 m add to the
          // count.
          if (sphere_distance(lng, lat, d_lng, d_lat) < MIN_DC) {
            count = count + data.count
          }
      }
      (getkey(order), count)
    }.collectAsMap()
    val rho_broadcast = sc.broadcast(rho_map)
    //    点分类,0为outlier ,1为中心点，2为边缘点，target记录比自身密度大且距离最近的点的key
    val type_data = data.map { order =>
      val points = data_broadcast.value
      val index_hash = index_broadcast.value
      var ordertype = 0
      var value = rho_broadcast.value(getkey(order))
      val lng = order.lng.toDouble
      val lat = order.lat.toDouble
      // Example: with RHO 3, a cell whose weights sum to 5 is a core point (type 1), while a cell
      // with 2 looks for a core closer than MIN_DC.
      if (value >= RHO) {
        ordertype = 1
      }
      else {
        var min_distance = MIN_DC
        points.foreach { data =>
          val d_lat = data.lat.toDouble
          val d_lng = data.lng.toDouble
          if (abs(lng + lat - d_lat - d_lng) <= max_diff) {
            if (rho_broadcast.value(getkey(data)) >= RHO) {
              val distance = sphere_distance(lng, lat, d_lng, d_lat)
              if (distance < MIN_DC && distance < min_distance) {
                ordertype = 2
                value = index_hash(getkey(data))
                min_distance = distance
              }
            }
          }
        }
      }
      (order, ordertype, value)
    }.cache()
    val type_b = type_data.collect
    val type_broadcast = sc.broadcast(type_b)
    //    为每个点选择target
    val Target_node = new Array[Int](data.count().toInt)

    // Runs in the driver program over the collected types. Edge points keep their core link. Core
    // and outlier points link to the nearest core within MAX_DISTANCE that has strictly higher
    // rho, or to themselves when none exists, and so become roots.
    type_b.foreach { data =>
      val index_hash = index_broadcast.value
      val order = data._1
      val ordertype = data._2
      var value = data._3
      val index = index_hash(getkey(data._1))
      val lng = order.lng.toDouble
      val lat = order.lat.toDouble
      if (ordertype == 2) {
        Target_node(index) = value
        value = data._3
      }
      if (ordertype != 2) {
        var target = index
        var min_distance = MAX_DISTANCE
        type_broadcast.value.foreach { tdata =>
          val d_lng = tdata._1.lng.toDouble
          val d_lat = tdata._1.lat.toDouble
          if (tdata._2 == 1 && abs(lng + lat - d_lat - d_lng) <= max_diff) {
            val distance = sphere_distance(lng, lat, d_lng, d_lat)
            // value here is the point's own rho, since edge points never reach this branch; the
            // index check also skips the point itself.
            if (distance < MAX_DISTANCE && distance < min_distance && index_hash(getkey(data._1)) != index_hash(getkey(tdata._1)) && value < tdata._3) {
              target = index_hash(getkey(tdata._1))
              min_distance = distance
            }
          }
        }
        value = target
        Target_node(index) = value
      }
    }
    //    找到每个点所属的类，同时并查集
    val Point_Cluster = new Array[Int](Target_node.length)
    for (i <- 0 to Target_node.length - 1)
      if (Target_node(i) == -1) {
        Point_Cluster(i) = -1
      }
      else {
        Point_Cluster(i) = find_set(i, Target_node)
      }
    val Order_Cluster = collection.mutable.Map[Int, collection.mutable.Set[Int]]()
    for (i <- 0 to Point_Cluster.length - 1) {
      if (Point_Cluster(i) != -1) {
        // A root's entry is created only by a member other than the root. Roots with no members
        // therefore never become clusters, and the root's own index never joins the entry, as its
        // count is already the start of order_count.
        if (Order_Cluster.contains(Point_Cluster(i)) && Point_Cluster(i) != i) Order_Cluster(Point_Cluster(i)) += i
        else if (Point_Cluster(i) != i) Order_Cluster += (Point_Cluster(i) -> collection.mutable.Set[Int](i))
      }
    }
    // Total order weight of this driver, the denominator of each cluster's order_rate; computing
    // it runs one more Spark job.
    val Order_Count = data.map(data => data.count).reduce(_ + _)

    // For each root, order_area is the count-weighted mean distance of members to the root,
    // divided by a total that includes the root's own count at 0 m. order_bias is the weighted
    // standard deviation over members only. Example: root weight 2 and one member of weight 2 at
    // 100 m give area 200/4 = 50 and bias sqrt(50² × 2 / 4) ≈ 35.4, written as 50.0 and 35.0 after
    // floor.
    Order_Cluster.foreach { C =>
      val orders_index = C._2
      val cluster = C._1
      val order = data_array(cluster)
      val driver = data_array(cluster).driver_id
      val order_core = data_array(cluster).lng + "," + data_array(cluster).lat
      val lng = data_array(cluster).lng.toDouble
      val lat = data_array(cluster).lat.toDouble
      val order_rho = rho_map(getkey(order))
      var order_area = 0.0
      var order_count = order.count
      orders_index.foreach { oid =>
        val d_lng = data_array(oid).lng.toDouble
        val d_lat = data_array(oid).lat.toDouble
        val distance = sphere_distance(lng, lat, d_lng, d_lat)
        order_area = order_area + distance * data_array(oid).count
        order_count = order_count + data_array(oid).count
      }
      order_area = order_area / order_count
      var order_bias = 0.0
      orders_index.foreach { oid =>
        val d_lng = data_array(oid).lng.toDouble
        val d_lat = data_array(oid).lat.toDouble
        val distance = sphere_distance(lng, lat, d_lng, d_lat)
        order_bias += pow(distance - order_area, 2) * data_array(oid).count
      }
      order_bias = sqrt(order_bias / order_count)
      // The cluster's share of the driver's orders, rounded to three decimals by df.
      val order_rate = order_count.toDouble / Order_Count
      val one_cluster = new Cluster(driver, order_core, order_rho.toString, floor(order_area).toString, floor(order_bias).toString, order_count.toString, df.format(order_rate))
      result += one_cluster
    }
    result.toArray
  }

  /**
   * Long division on milliseconds truncates to whole minutes before widening to Double, so 90 s
   * gives 1.0; swapping the arguments gives the same result.
   */
  def getminitespace(time1: String, time2: String): Double = {
    val sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val d1 = sdf.parse(time1).getTime()
    val d2 = sdf.parse(time2).getTime()
    abs(d2 - d1) / (60 * 1000)
  }

  /**
   * Strict parsing rejects out-of-range fields such as month 13, and any exception yields false.
   */
  def isValidDate(str: String) = {
    var convertSuccess = true
    val format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    try {
      format.setLenient(false)
      format.parse(str)
    } catch {
      case e: Exception =>
        convertSuccess = false
    }
    convertSuccess
  }

  def run(params: Params) {
    val conf = new SparkConf().setAppName("driver residence")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)
    assert(params.input != null)
    val hive_ctx = new HiveContext(sc)
    // A missing --distance, --dc or --rho takes the object's MAX_DISTANCE, MIN_DC or MIN_DIFF.
    val distance = if (params.distance == null) MAX_DISTANCE else params.distance.toDouble
    //    计算密度的半径
    val MIN_DC = if (params.dc == null) gs_driver_strive.MIN_DC else params.dc.toDouble
    // MIN_DIFF is 0.3, so the default RHO is 0 and every point, with rho of at least 0, is a core
    // point.
    val RHO = if (params.rho == null) MIN_DIFF.toInt else params.rho.toInt
    //    取数据
    val inputdata = sc.textFile(params.input).repartition(sc.defaultParallelism)
    // Merges repeated driver-cell records into one weighted point. Splitting the key back on '_'
    // takes parts 0 to 2, which matches the original fields only while driver ids contain no
    // underscore.
    val data = inputdata.map(LocFunFile).map(line => (line.driver_id + "_" + line.lng + "_" + line.lat, 1))
      .reduceByKey(_ + _).map { line =>
      val parts = line._1.split("_")
      new ForCluster(parts(0), parts(1), parts(2), line._2)
    }.repartition(sc.defaultParallelism).cache()
    var result = new ArrayBuffer[Cluster]()
    println("合并坐标后订单数据大小为" + data.count())
    // Driver ids are collected, and DPCA runs once per id in turn, each filter rescanning the
    // cached data.
    val driver = data.map(line => line.driver_id).distinct().collect()
    for (d <- driver){
      val data_driver = data.filter { line =>
        line.driver_id == d
      }
      println("开始聚类","city " + d + " size" +data_driver.count())
      val res_driver = DPCA(data_driver, sc, distance, MIN_DC, RHO)
      result ++= res_driver
      println("city " + d +" 聚类完成")
      println("city " + d +" 共形成聚类中心数目 " + res_driver.length)
    }
    val res = sc.parallelize(result)
    println("全部中心数目为 " + result.size)
    // Seven tab-separated fields per cluster; saveAsTextFile throws if the output directory
    // already exists.
    res.map { line =>
      line.driver_id + "\t" + line.order_core + "\t" + line.order_rho + "\t" + line.order_area + "\t" + line.order_bias + "\t" + line.order_count + "\t" + line.order_rate
    }.saveAsTextFile(params.output)
    sc.stop()
  }
}
