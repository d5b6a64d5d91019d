/*
 * Groups each driver's location fixes into frequently visited places with a density-peak
 * clustering run on Spark. run reads driver, longitude and latitude lines, rounds coordinates to
 * three decimals, counts fixes per driver and rounded cell, then calls DPCA once per driver. DPCA
 * collects that driver's cells, broadcasts them, computes each cell's weighted local density,
 * links cells to denser cores in range, and follows the links to roots that become cluster
 * centers. Each center is written with its density, the weighted mean and spread of member
 * distances in metres, its fix count and its share of the driver's fixes.
 */
package com.quariria.spark.ml.driver_strive_order

import java.text.DecimalFormat
import java.text.SimpleDateFormat

import org.apache.log4j.{Level, Logger}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}
import scala.collection.mutable.{Set, HashMap, Map}

import scala.collection.mutable.ArrayBuffer

object gs_driver_strive_loc {

  val PI = 3.1415926
  /**
   * The radius is in kilometres; sphere_distance multiplies by 1000, so every distance here is in
   * metres.
   */
  val EARTH_RADIUS = 6378.137
  /**
   * Cheap prefilter in degrees: pairs whose lng+lat sums differ by more than this never get the
   * exact distance computed.
   */
  val max_diff = 0.03
  val df = new DecimalFormat()
  df.setMaximumFractionDigits(3)
  df.setMinimumFractionDigits(3)
  val sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
  /**
   * DPCA parameters and run locals with this name and MIN_DC shadow these object-level values.
   */
  val MAX_DISTANCE = 650 //订单点之间的距离要小于这个值
  val MIN_DIFF = 0.3
  val MIN_DC = 400 //dc的最小值
  val MIN_TS = 20 //时间差值的最小值
  val MAX_DIS = 650 // 中心划分距离

  case class Params(var input: String = null,
                    var output: String = null,
                    var outputfirst: String = null,
                    var dc: String = null,
                    var distance: String = null,
                    var rho: String = null,
                    var delta: String = null)

  /**
   * Core radius 500 m, linking range 650 m, and a density threshold of 2 fixes.
   */
  def main(args: Array[String]) {
    val params: Params = new Params
    params.input = "spark_loc/driver_loc"
    params.output = "spark_loc/driver_residence_strive"
    params.dc = "500"
    params.distance = "650"
    params.rho = "2"
    run(params)
  }

  /**
   * Takes the driver id and coordinates from string columns 0, 2 and 3 of the Row, with a starting
   * count of 1.
   */
  def LocFun(line: org.apache.spark.sql.Row): ForCluster = df.synchronized {

    // Rounding to 3 decimals (about 111 m of latitude) merges nearby fixes into one key. Example:
    // 116.40449 becomes "116.404". df is not thread-safe, so tasks take turns on it.
    val lng = df.format((line.getString(2).toDouble))
    val lat = df.format((line.getString(3).toDouble))
    new ForCluster(line.getString(0), lng, lat, 1)

  }

  /**
   * Pipe-separated record: the driver id is field 1, longitude is 18 and latitude is 19; a shorter
   * line throws.
   */
  def LocFunFile(line: String): ForCluster = df.synchronized {

    val parts = line.split("\\|")
    val lng = df.format(parts(18).toDouble)
    val lat = df.format(parts(19).toDouble)
    new ForCluster(parts(1), lng, lat, 1)

  }

  /**
   * Tab-separated driver, longitude and latitude; this is the parser run uses.
   */
  def LocFunFile_test(line: String): ForCluster = df.synchronized {

    val parts = line.split('\t')
    val lng = df.format(parts(1).toDouble)
    val lat = df.format(parts(2).toDouble)
    new ForCluster(parts(0), lng, lat, 1)

  }

  // 根据经纬度计算距离
  def rad(d: Double): Double = {
    d * PI / 180.0
  }

  /**
   * Haversine distance rounded to whole metres; max(s, -s) is the absolute value. Example: 0.001
   * degrees of latitude gives about 111.
   */
  def sphere_distance(lng1: Double, lat1: Double, lng2: Double, lat2: Double): Double = {
    val radlat1 = rad(lat1)
    val radlat2 = rad(lat2)
    val a = radlat1 - radlat2
    val b = rad(lng1) - rad(lng2)
    var s = 2 * math.asin(math.sqrt(math.pow(math.sin(a / 2), 2) + math.cos(radlat1) * math.cos(radlat2) * math.pow(math.sin(b / 2), 2)))
    s = s * EARTH_RADIUS
    s = math.round(s * 1000)
    math.max(s, -s)
  }

  /**
   * Built from the rounded strings; within one driver the keys are unique because run merged
   * repeated cells, so index_map entries never collide.
   */
  def getkey(order: ForCluster): String = {
    order.lng + "_" + order.lat
  }

  /**
   * Follows parent links until a node points to itself and returns that root.
   */
  def find_set(index: Int, Target_node: Array[Int]): Int = {
    var index_res = index
    while (index_res != Target_node(index_res)) {
      index_res = Target_node(index_res)
    }
    return index_res
  }

  /**
   * Expects one driver's cells. MIN_DC and MAX_DISTANCE are in metres, and RHO is a number of
   * fixes. Returns one Cluster per root.
   */
  def DPCA(data: RDD[ForCluster],
           sc: SparkContext,
           MAX_DISTANCE: Double,
           MIN_DC: Double,
           RHO: Int): Array[Cluster] = {
    var result = ArrayBuffer[Cluster]()
    // A cell's position in data_array is its node id in index_map, Target_nd and Point_Cluster.
    val data_array = data.collect()
    val data_broadcast = sc.broadcast(data_array)
    val index_map = HashMap[String, Int]()
    for (i <- 0 to data_array.length - 1) {
      index_map += (getkey(data_array(i)) -> i)
    }
    val index_broadcast = sc.broadcast(index_map)
    // 计算局部密度
    var rho_map = data.map { order =>
      val points = data_broadcast.value
      var count = 0
      val lng = order.lng.toDouble
      val lat = order.lat.toDouble
      for (data <- points) {
        val d_lng = data.lng.toDouble
        val d_lat = data.lat.toDouble
        if (math.abs(lng + lat - d_lat - d_lng) <= max_diff) {
          // Density sums neighbours' counts, including the cell itself at distance 0. Example:
          // cells of counts 3 and 2 that are 300 m apart with MIN_DC 400 both get rho 5.
          if (sphere_distance(lng, lat, d_lng, d_lat) < MIN_DC) {
            count = count + data.count
          }
        }
      }
      (getkey(order), count)
    }.collectAsMap()
    val rho_broadcast = sc.broadcast(rho_map)
    // 计算距离
    val type_data = data.map { order =>
      val points = data_broadcast.value
      val index_hash = index_broadcast.value
      var ordertype = 0
      var value = rho_broadcast.value(getkey(order))
      val lng = order.lng.toDouble
      val lat = order.lat.toDouble
      // Type 1 is a core. Type 2 is a non-core with a core within MIN_DC, and value becomes that
      // core's index. Type 0 has no such core. Types 1 and 0 keep rho in value.
      if (value >= RHO) {
        // 为核心中心
        ordertype = 1
      }
      else {
        var min_distance = MIN_DC
        for (data <- points) {
          val d_lat = data.lat.toDouble
          val d_lng = data.lng.toDouble
          // 只考虑局部密度达到阈值的点
          if (math.abs(lng + lat - d_lat - d_lng) <= max_diff && rho_broadcast.value(getkey(data)) >= RHO) {
            val distance = sphere_distance(lng, lat, d_lng, d_lat)
            if (distance < MIN_DC && distance < min_distance) {
              ordertype = 2
              value = index_hash(getkey(data))
              min_distance = distance
            }
          }
        }
      }
      (order, ordertype, value)
    }.cache()
    val type_b = type_data.collect()
    val type_broadcast = sc.broadcast(type_b)
    val Target_node = type_data.map { data =>
      val index_hash = index_broadcast.value
      val order = data._1
      val ordertype = data._2
      var value = data._3
      var res: (Int, Int) = null
      var index = index_hash(getkey(data._1))
      val lng = order.lng.toDouble
      val lat = order.lat.toDouble
      if (ordertype == 2) {
        res = (index, value)
        value = data._3
      }
      if (ordertype != 2) {
        var target = index
        var min_distance = MAX_DISTANCE
        for (tdata <- type_broadcast.value) {
          val d_lng = tdata._1.lng.toDouble
          val d_lat = tdata._1.lat.toDouble
          if (tdata._2 == 1 && math.abs(lng + lat - d_lat - d_lng) <= max_diff) {
            val distance = sphere_distance(lng, lat, d_lng, d_lat)
            // value < tdata._3 compares rho values and demands a strictly denser core, so chains
            // rise in rho and find_set ends. A cell with no denser core in range keeps itself as
            // target and becomes a root.
            if (distance < MAX_DISTANCE && distance < min_distance && index_hash(getkey(data._1)) != index_hash(getkey(tdata._1)) && value < tdata._3) {
              target = index_hash(getkey(tdata._1))
              min_distance = distance
            }
          }
        }
        value = target
        res = (index, value)
      }
      res
    }.collectAsMap().toMap
    // Every cell emitted one (index, target) pair, so each slot is filled.
    var Target_nd = new Array[Int](data.count.toInt)
    for (s <- Target_node) {
      Target_nd(s._1) = s._2
    }
    var Point_Cluster = new Array[Int](Target_nd.length)
    for (i <- 0 to Target_nd.length - 1) {
      if (Target_nd(i) == -1) {
        Point_Cluster(i) = -1
      }
      else {
        Point_Cluster(i) = find_set(i, Target_nd)
      }
    }
    // Maps each root index to the set of node ids that resolve to it.
    var Order_Cluster = Map[Int, Set[Int]]()
    for (i <- 0 to Point_Cluster.length - 1) {
      if (Point_Cluster(i) != -1) {
        if (Order_Cluster.contains(Point_Cluster(i))) {
          Order_Cluster(Point_Cluster(i)) += i
        }
        else {
          Order_Cluster += (Point_Cluster(i) -> Set(i))
        }
      }
    }
    // The driver's total fixes; this is the denominator of order_rate.
    var Order_Count = data.map { order => order.count }.reduce(_ + _)
    for (C <- Order_Cluster) {
      val orders_index = C._2
      val cluster = C._1
      val order = data_array(cluster)
      val driver = data_array(cluster).driver_id
      val order_core = data_array(cluster).lng + "," + data_array(cluster).lat
      val lng = data_array(cluster).lng.toDouble
      val lat = data_array(cluster).lat.toDouble
      val order_rho = rho_map(getkey(order))
      var order_area = 0.0
      // The center is one of orders_index, so its count is added there.
      var order_count = 0
      for (oid <- orders_index) {
        val d_lng = data_array(oid).lng.toDouble
        val d_lat = data_array(oid).lat.toDouble
        val distance = sphere_distance(lng, lat, d_lng, d_lat)
        order_area = order_area + distance * data_array(oid).count
        order_count = order_count + data_array(oid).count
      }
      // Example: members at 0 m (count 3) and 200 m (count 1) give an area of 50 and a bias of
      // sqrt((3·2500 + 22500)/4), about 86.6.
      order_area = order_area / order_count
      var order_bias = 0.0
      for (oid <- orders_index) {
        val d_lng = data_array(oid).lng.toDouble
        val d_lat = data_array(oid).lat.toDouble
        val distance = sphere_distance(lng, lat, d_lng, d_lat)
        order_bias = order_bias + math.pow((distance - order_area), 2) * data_array(oid).count
      }
      order_bias = math.sqrt(order_bias / order_count)
      val order_rate = order_count.toDouble / Order_Count
      // Area and bias are floored to whole metres; the rate uses df's three decimals.
      val one_cluster = new Cluster(driver, order_core, order_rho.toString(), math.floor(order_area).toString(), math.floor(order_bias).toString(), order_count.toString(), df.format(order_rate))
      result += one_cluster
    }
    return result.toArray
  }

  /**
    * 获取时间差，以分钟为单位
    *
    */
  def getminitespace(time1: String, time2: String): Double = {
    val sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val d1 = sdf.parse(time1).getTime
    val d2 = sdf.parse(time2).getTime
    math.abs(d2 - d1) / (60 * 1000)
  }

  /**
    * 判断字符串是否是符合时间格式
    *
    */
  def isValidDate(str: String): Boolean = {
    var convertSuccess: Boolean = true
    val format: SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    try {
      format.setLenient(false) // 设置严格判断
      format.parse(str)
    } catch {
      case e: Exception => { // 如果throw java.text.ParseException或者NullPointerException，就说明格式不对
        convertSuccess = false
      }
    }
    return convertSuccess
  }

  /**
   * Runs on a local two-thread master. Input comes from a fixed path, params.input is only checked
   * for null, and results go to params.output.
   */
  def run(params: Params) {
    val conf = new SparkConf()
      .setAppName("driver residence")
      .setMaster("local[2]")
    val sc = new SparkContext(conf)

    Logger.getRootLogger.setLevel(Level.WARN)
    assert(params.input != null)

    val hiveContext = new HiveContext(sc)
    val MAX_DISTANCE = params.distance.toDouble
    val MIN_DC = params.dc.toDouble
    val RHO = params.rho.toInt
    // 读取司机轨迹点文件
    var inputdata = sc.textFile("driver_loc/strive")
    // 读取司机轨迹点文件 中的经纬度并加和
    val orders = inputdata.map(LocFunFile_test).map { line => (line.driver_id + "_" + line.lng + "_" + line.lat, 1) }
      .reduceByKey(_ + _).map { line => val parts = line._1.split("_")
      new ForCluster(parts(0), parts(1), parts(2), line._2)
    }
    //重新分区
    var data = orders.repartition(sc.defaultParallelism).cache()
    var result = ArrayBuffer[Cluster]()
    println("合并坐标后订单数据大小为" + data.count())
    // 司机ID
    val driver = data.map { order => (order.driver_id) }.distinct().collect()
    // 循环每个司机点
    for (d <- driver) {
      val data_driver = data.filter {
        line => (line.driver_id == d)
      }
      val res_driver = DPCA(data_driver, sc, MAX_DISTANCE, MIN_DC, RHO)
      result ++= res_driver
      println("city " + d + " 聚类完成")
      println("city " + d + " 共形成聚类中心数目 " + res_driver.length)
    }
    val res = sc.parallelize(result.toSeq)
    // One tab-separated line per cluster: driver, center "lng,lat", rho, area, bias, count and
    // rate.
    res.map { line =>
      line.driver_id + "\t" + line.order_core + "\t" + line.order_rho + "\t" + line.order_area + "\t" + line.order_bias + "\t" + line.order_count + "\t" + line.order_rate
    }.saveAsTextFile(params.output)
    sc.stop()

  }
}
