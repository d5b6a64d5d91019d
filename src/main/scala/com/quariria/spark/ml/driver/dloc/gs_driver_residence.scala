/*
 * Finds where each driver rests from a GPS track table and groups those rests per driver with
 * density peak clustering. run reads rows through a Hive SQL query, LocFun rounds each position to
 * three decimals, and getrest keeps a point when the driver is at the same rounded spot at least
 * MIN_TS minutes later. DPCA then runs once per driver on the Spark driver: it collects and
 * broadcasts that driver's points, computes each point's density, links points to denser cores
 * into trees, and summarises each tree that has members as a Cluster. The clusters are saved as
 * tab-separated text lines.
 */
package com.quariria.spark.ml.driver.dloc

import java.text.SimpleDateFormat

import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.Row
import org.apache.spark.rdd.RDD
import scala.collection.mutable.{ArrayBuffer, HashMap}
import scala.collection.mutable
import scopt.OptionParser
/**
 * Calculate driver's rest place
 */
object gs_driver_residence {

  /**
   * PI is cut to seven decimals; rad uses it for every degree-to-radian conversion.
   */
  val PI = 3.1415926
  /**
   * Radius in kilometres; sphere_distance multiplies by 1000, so every distance in this object is
   * in metres.
   */
  val EARTH_RADIUS = 6378.137
  /**
   * Bound in degrees on the difference of the two points' lng+lat sums, used in DPCA as a cheap
   * test before the haversine call.
   */
  val max_diff = 0.03
  val df = new java.text.DecimalFormat()
  df.setMaximumFractionDigits(3)
  df.setMinimumFractionDigits(3)
  val sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
  /**
   * MAX_DISTANCE and MIN_DC are compared with metres from sphere_distance, and MIN_TS with whole
   * minutes from getminitespace.
   */
  val MAX_DISTANCE = 3000.0 // 默认距离
  val MIN_DIFF = 0.3        //默认密度
  val MIN_DC = 0.1          //默认阈值
  val MIN_TS = 20           //默认停留时间

  /**
   * Every field is a raw string; null means the option was not given and run falls back to a
   * default.
   */
  case class Params(input: String = null,
                    output: String = null,
                    output_tmp: String = null,
                    dc: String = null,
                    distance: String = null,
                    rho: String = null,
                    delta: String = null)

  def main(args: Array[String]) {
    val defaultParams = Params()
    val parser = new OptionParser[Params]("Driver") {
      head("Order Cluster")
      opt[String]("input")
        .required()
        .text("input data of driver gps ")
        .action((x, c) => c.copy(input = x))
      opt[String]("output")
        .text("output data of cluster")
        .action((x, c) => c.copy(output = x))
      opt[String]("output_tmp")
        .text("output data of input")
        .action((x, c) => c.copy(output_tmp = x))
      opt[String]("delta")
        .text("time delta")
        .action((x, c) => c.copy(delta = x))
      opt[String]("dc")
        .text("dc")
        .action((x, c) => c.copy(dc = x))
      opt[String]("distance")
        .text("distance")
        .action((x, c) => c.copy(distance = x))
      opt[String]("rho")
        .text("rho")
        .action((x, c) => c.copy(rho = x))
    }
    // A failed parse, such as a missing --input, exits with status 1.
    parser.parse(args, defaultParams).map {
      params =>
        run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }

  /**
   * Columns 0 to 4 become the fields read later as driver_id, loc_time, lng, lat and state, with
   * count starting at 1; rounding to "116.407"-style strings lets nearby fixes share one key.
   */
  def LocFun(line: Row) = df.synchronized {
    //round the position to three decimals
    // df is not thread-safe, so tasks take turns on it.
    val lng = df.format(line.getString(2).toDouble)
    val lat = df.format(line.getString(3).toDouble)
    new dloc(line.getString(0), line.getString(1), lng, lat, line.getString(4), 1)
  }

  def LocFunFile(line: String) = df.synchronized {
    // Same column order as LocFun, but from a tab-separated line; a line with fewer than five
    // fields throws.
    val parts = line.split('\t')
    //round the location to three decimals
    val lng = df.format(parts(2).toDouble)
    val lat = df.format(parts(3).toDouble)
    new dloc(parts(0), parts(1), lng, lat, parts(4), 1)
  }

  //角度转弧度
  def rad(d: Double): Double = {
    d * PI / 180.0
  }

  //sphere distance
  def sphere_distance(lng1: Double, lat1: Double, lng2: Double, lat2: Double): Double = {
    // Haversine formula on the two latitudes and the longitude gap.
    val radlat1 = rad(lat1)
    val radlat2 = rad(lat2)
    val a = radlat1 - radlat2
    val b = rad(lng1) - rad(lng2)
    var s = 2 * math.asin(math.sqrt(math.pow(math.sin(a / 2), 2) + math.cos(radlat1) * math.cos(radlat2) * math.pow(math.sin(b / 2), 2)))
    // Converted to metres and rounded; for example, 0.001 degree of latitude gives about 111.3,
    // stored as 111.
    s = Math.round(s * EARTH_RADIUS * 1000)
    // Same as the absolute value of s.
    Math.max(s, -s)
  }

  // get key value
  def getkey(order: dloc): String = {
    // The key is the rounded position only, so two points at one spot share a key whatever their
    // driver or time.
    order.lng + "_" + order.lat
  }

  // find cluster
  def find_set(index: Int, Target_node: Array[Int]): Int = {
    // Follows parent links until it reaches a point that is its own parent; this ends because each
    // link goes to a point with strictly higher rho or to a core.
    var result: Int = index
    while (result != Target_node(result)) {
      result = Target_node(result)
    }
    result
  }

  /**
   * Density peak clustering of rest points
   * @param data  rest points (dloc)
   * @param sc    sparkcontext
   * @param MAX_DISTANCE  max distance to link a point to a denser core
   * @param MIN_DC  neighbourhood radius used for the density
   * @param RHO  min density of a core
   * @return the clusters found
   */
  def DPCA(data: RDD[dloc], sc: SparkContext, MAX_DISTANCE: Double, MIN_DC: Double, RHO: Int): Array[Cluster] = {
    var result: ArrayBuffer[Cluster] = ArrayBuffer[Cluster]()

    // boardcast the data
    val data_array = data.collect()
    val data_broadcast = sc.broadcast(data_array)

    //Map the index for data
    val index_map = HashMap[String, Int]()
    (0 to (data_array.size - 1)).foreach(i => index_map += (getkey(data_array(i)) -> i))
    val index_broadcast = sc.broadcast(index_map)

    //calculate rho for data and boardcast
    var rho_map = data.map {
      order =>
        val points = data_broadcast.value
        // The scan also meets the point itself at distance 0, so its own count is part of its rho
        // whenever MIN_DC > 0.
        var count = 0
        var lng = order.lng.toDouble
        var lat = order.lat.toDouble
        points.foreach {
          data =>
            val d_lng = data.lng.toDouble
            val d_lat = data.lat.toDouble
            // Points whose lng+lat sums differ by more than max_diff are skipped without computing
            // the distance.
            if (Math.abs(lng + lat - d_lat - d_lng) <= max_diff && sphere_distance(lng, lat, d_lng, d_lat) < MIN_DC) {
              count = count + data.count
            }
        }
        (getkey(order), count)
    }.collectAsMap()

    val rho_broadcast = sc.broadcast(rho_map)

    //calculate type and min_distance
    val type_data = data.map {
      order =>
        val points = data_broadcast.value
        val index_hash = index_broadcast.value
        var ordertype = 0
        var value = rho_broadcast.value(getkey(order))
        var lng = order.lng.toDouble
        var lat = order.lat.toDouble
        // Type 1 marks a core: rho at least RHO.
        if (value >= RHO) {
          ordertype = 1
        }
        else {
          // Starting at MIN_DC means only a core closer than MIN_DC can make the point type 2, and
          // the nearest such core wins.
          var min_distance = MIN_DC
          points.foreach {
            data =>
              val d_lat = data.lat.toDouble
              val d_lng = data.lng.toDouble
              if (Math.abs(lng + lat - d_lat - d_lng) <= max_diff && rho_broadcast.value(getkey(data)) >= RHO) {
                val distance = sphere_distance(lng, lat, d_lng, d_lat)
                if (distance < MIN_DC && distance < min_distance) {
                  ordertype = 2
                  // For type 2 the third field switches from rho to the array index of that
                  // nearest core; type 0 and 1 keep their rho.
                  value = index_hash(getkey(data))
                  min_distance = distance
                }
              }
          }
        }
        (order, ordertype, value)
    }.cache()

    // get type array
    val type_b = type_data.collect()

    //boardcast type_array
    val type_broadcast = sc.broadcast(type_b)

    // init the target node
    var Target_node = new Array[Int](data.count().toInt)

    //find out the other cores's parent nodes
    type_b.foreach {
      data =>
        val index_hash = index_broadcast.value
        val order = data._1
        val ordertype = data._2
        var value = data._3
        val index = index_hash(getkey(data._1))
        val lng = order.lng.toDouble
        val lat = order.lat.toDouble
        // A type 2 point's parent is the core it found.
        if (ordertype == 2) {
          Target_node(index) = value
          value = data._3
        }
        //find cores
        if (ordertype != 2) {
          // Type 0 and 1 points look for the nearest core within MAX_DISTANCE whose rho is
          // strictly larger than their own; the strict test keeps parent chains rising in rho, so
          // no cycle forms.
          var target = index
          var min_distance = MAX_DISTANCE
          type_broadcast.value.foreach {
            tdata =>
              val d_lng = tdata._1.lng.toDouble
              val d_lat = tdata._1.lat.toDouble
              if (tdata._2 == 1 && Math.abs(lng + lat - d_lat - d_lng) <= max_diff) {
                var distance = sphere_distance(lng, lat, d_lng, d_lat)
                if (distance < MAX_DISTANCE && distance < min_distance && index_hash(getkey(data._1)) != index_hash(getkey(tdata._1)) && value < tdata._3) {
                  target = index_hash(getkey(tdata._1))
                  min_distance = distance
                }
              }
          }
          // With no such core the point stays its own parent and becomes a root.
          value = target
          Target_node(index) = value
        }
    }

    // define the cluster array
    var Point_Cluster = new Array[Int](Target_node.length)

    //find out the root node for each point
    (0 to (Target_node.length - 1)).foreach {
      // Each point is labelled with the root of its tree.
      i =>
        if (Target_node(i) == -1) {
          Point_Cluster(i) = -1
        }
        else {
          Point_Cluster(i) = find_set(i, Target_node)
        }
    }

    // record the order in each cluster
    var Order_Cluster = mutable.Map[Int, mutable.Set[Int]]()
    (0 to (Point_Cluster.length - 1)).foreach {
      // Roots map to the set of their non-root members; a root nobody links to gets no entry and
      // yields no Cluster.
      i =>
        if (Point_Cluster(i) != -1) {
          if (Order_Cluster.contains(Point_Cluster(i)) && Point_Cluster(i) != i) {
            Order_Cluster(Point_Cluster(i)) += (i)
          }
          else if (Point_Cluster(i) != i) {
            Order_Cluster += (Point_Cluster(i) -> mutable.Set(i))
          }
        }
    }

    //cluster analysis
    var Order_Count = data.map(_.count).reduce(_ + _)
    // Each Cluster takes its driver, centre and rho from the root point; Order_Count, the driver's
    // total count, is the denominator of order_rate.
    Order_Cluster.foreach {
      C =>
        val orders_index = C._2
        val cluster = C._1
        val order = data_array(cluster)
        val driver = data_array(cluster).driver_id
        val order_core = data_array(cluster).lng + "," + data_array(cluster).lat
        val lng = data_array(cluster).lng.toDouble
        val lat = data_array(cluster).lat.toDouble
        val order_rho = rho_map(getkey(order))
        var order_area = 0.0
        // The root's own count enters the totals at distance 0.
        var order_count = order.count

        orders_index.foreach {
          i =>
            val d_lng = data_array(i).lng.toDouble
            val d_lat = data_array(i).lat.toDouble
            val distance = sphere_distance(lng, lat, d_lng, d_lat)
            order_area = order_area + distance * data_array(i).count
            order_count = order_count + data_array(i).count
        }
        //revision order_area
        order_area = order_area / order_count

        // Example: root count 2, one member 100 m away with count 2 and driver total 8 give area
        // 200/4 = 50, bias sqrt(2500*2/4) ≈ 35.36 and rate 4/8.
        var order_bias = 0.0
        orders_index.foreach {
          i =>
            val d_lng = data_array(i).lng.toDouble
            val d_lat = data_array(i).lat.toDouble
            val distance = sphere_distance(lng, lat, d_lng, d_lat)
            order_bias = order_bias + Math.pow((distance - order_area), 2) * data_array(i).count
        }
        order_bias = Math.sqrt(order_bias / order_count)
        val order_rate = order_count.toDouble / Order_Count
        // Area and bias are floored to whole metres, and the rate is formatted with three
        // decimals, so the example prints 50.0, 35.0 and 0.500.
        val one_cluster = new Cluster(driver, order_core, order_rho.toString, Math.floor(order_area).toString, Math.floor(order_bias).toString, order_count.toString, df.format(order_rate))
        result += one_cluster
    }
    result.toArray
  }

  //get the minite
  def getminitespace(time1: String, time2: String): Double = {
    var sdf: SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    var d1: Long = sdf.parse(time1).getTime()
    var d2: Long = sdf.parse(time2).getTime()
    // Integer division of milliseconds truncates, so a gap of 19 min 59 s counts as 19; a bad time
    // string throws from parse.
    Math.abs(d2 - d1) / (60 * 1000)
  }

  def isValidDate(str: String): Boolean = {
    var convertSuccess: Boolean = true
    var format: SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    try {
      // Non-lenient parsing rejects out-of-range fields such as month 13; any exception gives
      // false.
      format.setLenient(false)
      format.parse(str)
    } catch {
      case e: Exception => {
        convertSuccess = false
      }
    }
    convertSuccess
  }

  //find the rest point from gps track
  def getrest(data: Iterable[dloc]): Array[dloc] = {
    var dd = data.toArray
    // Times in this format sort chronologically as plain strings.
    val d = dd.sortBy(_.loc_time)
    var result: ArrayBuffer[dloc] = ArrayBuffer[dloc]()
    var i = 0
    var j = 1
    // i is the anchor fix and j moves ahead until it is at least MIN_TS minutes after i.
    while (i < d.length && j < d.length) {
      try {
        val a = d(i)
        val b = d(j)
        var timespace = getminitespace(a.loc_time, b.loc_time)
        if (timespace < MIN_TS) {
          j += 1
        }
        else {
          // Same rounded spot after the wait: the earlier fix a is kept as a rest and the anchor
          // moves to b, so a long stay records one rest per MIN_TS or more.
          if (a.lng == b.lng && a.lat == b.lat) {
            if (a.lng == b.lng && a.lat == b.lat) {
              val one_dloc = new dloc(a.driver_id, a.loc_time, a.lng, a.lat, a.state, a.count)
              result += one_dloc
              i = j
              j += 1
            }
          }
          else {
            // The driver moved, so both pointers step forward by one.
            i += 1
            j += 1
          }
        }
      }
      catch {
        // A fix whose time cannot be parsed is stepped past.
        case exception: Exception => {
          i += 1
          j += 1
        }
      }
    }
    result.toArray
  }

  def run(params: Params) {
    val conf = new SparkConf().setAppName(s"driver residence")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)
    assert(params.input != null)
    val hiveContext = new HiveContext(sc)
    //参数修复
    // A missing --distance, --dc or --rho takes the default MAX_DISTANCE, MIN_DC or MIN_DIFF.
    val MAX_DISTANCE = if (params.distance == null) gs_driver_residence.MAX_DISTANCE else params.distance.toDouble
    val MIN_DC = if (params.dc == null) gs_driver_residence.MIN_DC else params.dc.toDouble
    // MIN_DIFF.toInt is 0, so with no --rho every point has rho ≥ RHO and is a core.
    val RHO = if (params.rho == null) MIN_DIFF.toInt else params.rho.toInt

    // --input holds a SQL query, not a path.
    val inputdata = hiveContext.sql(params.input).repartition(sc.defaultParallelism)
    //get the rest point from order trace data
    val locdata = inputdata.rdd.map(LocFun).filter(_.state != "10000").groupBy(_.driver_id).repartition(sc.defaultParallelism).cache()
    println("轨迹数据大小为" + locdata.count())
    // Rests from all drivers are flattened into one RDD and duplicates removed.
    var rest = locdata.map(a => (a._1, getrest(a._2))).flatMap(_._2).distinct().cache()
    println("去重后休息区域数据大小为" + rest.count())

    var result: ArrayBuffer[Cluster] = ArrayBuffer[Cluster]()
    val driver_all = rest.map(_.driver_id).distinct().collect()

    // One DPCA run per driver, executed one after another from the Spark driver. DPCA keys points
    // by location, so rests at one spot are merged first into one point with their summed count.
    driver_all.foreach {
      driver =>
        val data_driver = rest.filter(_.driver_id == driver).map(d => (getkey(d), d))
          .reduceByKey((a, b) => new dloc(a.driver_id, a.loc_time, a.lng, a.lat, a.state, a.count + b.count)).values
        val res_driver = DPCA(data_driver, sc, MAX_DISTANCE, MIN_DC, RHO)
        result ++= res_driver
    }
    // The clusters were gathered on the Spark driver and are redistributed only for counting and
    // saving.
    val res = sc.parallelize(result.toSeq)

    //driver mean of cluster
    val driver_count = rest.map(_.driver_id).distinct().count()
    println("司机数" + driver_count)
    println("形成聚类中心数" + res.count())
    println("司机人均形成聚类中心数" + res.count().toDouble / driver_count)
    // Each line holds driver, centre "lng,lat", rho, area, bias, count and rate, separated by
    // tabs.
    res.map(line => s"${line.driver_id}\t${line.order_core}\t${line.order_rho}\t${line.order_area}\t${line.order_bias}\t${line.order_count}\t${line.order_rate}").saveAsTextFile(params.output)
    sc.stop()
  }
}
