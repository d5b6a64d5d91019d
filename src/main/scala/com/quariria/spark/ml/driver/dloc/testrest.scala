/*
 * Reads tab-separated driver location records with Spark, groups them by driver and works out, per
 * driver, the points around long idle gaps in the time-sorted trail. main sets the output paths
 * and calls run, which parses lines with LocFunFile, drops state "123", groups by driver_id and
 * feeds each group to getfirst, getfirstlast and getfirstlasttime. Every time rule sorts records
 * by their loc_time string and measures gaps in whole minutes through getminitespace. DPCA, a
 * density-peak clustering over collected points, and getrest, which finds places where a driver
 * stayed put, build on sphere_distance (metres) and the 0.001-degree grid keys made by getkey. The
 * shared DecimalFormat df is used inside synchronized blocks.
 */
package com.quariria.spark.ml.driver.dloc

import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.SparkContext._
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable
import scala.math.{sqrt, pow, sin, cos, abs, asin}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.Row;
import java.text.DecimalFormat
import java.text.SimpleDateFormat;

object testrest {
 /**
  * A seven-digit value of pi used by rad, so distances carry that rounding.
  */
 val PI = 3.1415926
  val EARTH_RADIUS = 6378.137
  // Degrees; the largest difference in lng+lat that DPCA lets through to the haversine check.
  val max_diff = 0.03
  val df:DecimalFormat = new DecimalFormat()
  df.setMaximumFractionDigits(3)
  df.setMinimumFractionDigits(3)
  // Minutes; a gap this long between consecutive points splits a driver's trail in the getfirst
  // family.
  val MIN_TIME_GAP = 360
  val sdf:SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
  val MAX_DISTANCE = 3000.0
  val MIN_DIFF = 0.3
  val MIN_DC = 0.1
  // Minutes; getrest needs at least this long between two points at the same spot.
  val MIN_TS = 20

  // Mutable holder for paths; main sets input, outputfirst and outputlast, and run reads the
  // output fields.
  case class Params(
                     var input: String = null,
                     var output: String = null,
                     var output_tmp: String = null,
                     var outputrest: String = null,
                     var outputfirst: String = null,
                     var outputlast: String = null,
                     var dc: String = null,
                     var distance: String = null,
                     var rho: String = null,
                     var delta: String = null
                     )

  def main(args: Array[String]) {

    val params: Params = new Params

    params.input = "spark_loc/driver_loc"
    params.outputrest = "spark_loc/driver_residence_test"

    params.outputfirst = "spark_loc/driver_residence_first12"
    params.outputlast = "spark_loc/driver_residence_last12"

    run(params)

  }

  def LocFun(line: Row):dloc  = df.synchronized {

    // Three fixed decimals put points on a 0.001-degree grid, and getkey builds keys from these
    // strings, so points that format alike share one key. df is not thread-safe, so tasks take
    // turns on it.
    val lng = df.format(line.getString(2).toDouble)

    val lat = df.format(line.getString(3).toDouble)

    val count = 1

    return new dloc(line.getString(0),line.getString(1), lng,lat, line.getString(4), count)
  }

  // Expects at least five tab-separated fields in the order driver id, time, lng, lat, state;
  // fewer fields or a non-numeric coordinate throws.
  def LocFunFile(line: String):dloc  = df.synchronized {
    val parts = line.split("\t")

    val lng = df.format(parts(2).toDouble)

    val lat = df.format(parts(3).toDouble)

    val count = 1

    return new dloc(parts(0),parts(1), lng,lat, parts(4), count)

  }


  def rad(d:Double ):Double ={
    return d * PI / 180.0
  }

  // Haversine distance on a sphere of EARTH_RADIUS km, scaled to metres and rounded to a whole
  // number. Example: 0.001 degree of latitude gives about 111.3, stored as 111.
  def sphere_distance(lng1:Double, lat1:Double, lng2:Double, lat2:Double):Double= {
    val radlat1 = rad(lat1)
    val radlat2 = rad(lat2)
    val a = radlat1 - radlat2
    val b = rad(lng1) - rad(lng2)
    var s = 2 * asin(sqrt(pow(sin(a/2),2) + cos(radlat1)*cos(radlat2)*pow(sin(b/2),2)))
    s = Math.round(s * EARTH_RADIUS *1000)

    return Math.max(s, -s)
  }

  // Two points share a key only when their formatted lng and lat strings match exactly.
  def getkey(order: dloc):String = {
    return order.lng+"_"+order.lat
  }


  // Follows parent links until it reaches an index that links to itself; a chain that never
  // reaches such an index would loop forever.
  def find_set(index:Int, Target_node:Array[Int]):Int = {
    var result = index

    while (result != Target_node(result)) {
      result = Target_node(result)
    }
    return result
  }


  // Density-peak clustering on the driver: rho per point, then a parent link per point, then roots
  // found with find_set, giving one Cluster of statistics per root that has members. MIN_DC and
  // MAX_DISTANCE are compared with sphere_distance results, so they are in metres.
  def DPCA(data: org.apache.spark.rdd.RDD[dloc], sc:SparkContext, MAX_DISTANCE:Double, MIN_DC:Double, RHO:Int): Array[Cluster] = {

    val result = new ArrayBuffer[Cluster]()

    val data_array = data.collect()
    val data_broadcast = sc.broadcast(data_array)

    // Points with the same key map to the last index seen for that key.
    val index_map = new mutable.HashMap[String, Int]()
    for (i <- 0 to data_array.length-1) {
      index_map += (getkey(data_array(i)) -> i)
    }
    val index_broadcast = sc.broadcast(index_map)

    val rho_map = data.map(order => {
      val points = data_broadcast.value
      var count = 0
      val lng = order.lng.toDouble
      val lat = order.lat.toDouble

      // The point itself is also in the array at distance 0, so its own count is part of its rho;
      // a lone point of count 1 gets rho 1.
      points.foreach(data => {
        val d_lng = data.lng.toDouble
        val d_lat = data.lat.toDouble
        // Cheap filter on the coordinate sums before the haversine call; pairs whose lng+lat
        // differ by more than max_diff are skipped.
        if (abs(lng + lat - d_lat - d_lng) <= max_diff) {
          if (sphere_distance(lng, lat, d_lng, d_lat) < MIN_DC){
            count = count + data.count
          }
        }
      })

      (getkey(order), count)
    }).collectAsMap()

    val rho_broadcast = sc.broadcast(rho_map)

    // Tags each point: 1 means rho at least RHO (core), value stays rho; 2 means a core lies
    // closer than MIN_DC, value becomes that core's index; 0 means neither, value stays rho.
    val type_data = data.map(order =>{
      val points = data_broadcast.value
      val index_hash = index_broadcast.value
      var ordertype = 0

      var value = rho_broadcast.value(getkey(order))

      val lng = order.lng.toDouble
      val lat = order.lat.toDouble

      if (value >= RHO) {
        ordertype = 1
      }
      else {
        // Starting at MIN_DC means only cores strictly closer than MIN_DC can win, and each closer
        // one replaces the last.
        var min_distance = MIN_DC
        points.foreach(data =>{
          val d_lat = data.lat.toDouble
          val d_lng = data.lng.toDouble

          if (abs(lng + lat - d_lat - d_lng) <= max_diff){
            if (rho_broadcast.value(getkey(data)) >= RHO){
              val distance = sphere_distance(lng, lat, d_lng, d_lat)
              if((distance < MIN_DC) && (distance < min_distance)){
                ordertype = 2
                value = index_hash(getkey(data))
                min_distance = distance
              }
            }
          }
        })
      }
      (order, ordertype, value)
    }).cache()

    val type_b = type_data.collect()
    val type_broadcast = sc.broadcast(type_b)

    // Parent links, one per point index; a point linked to itself ends up as a cluster root.
    val Target_node = new Array[Int](data.count.toInt)

    type_b.foreach(data => {
      val index_hash = index_broadcast.value

      val order = data._1
      val ordertype  = data._2
      var value = data._3

      val index = index_hash(getkey(data._1))
      val lng = order.lng.toDouble
      val lat = order.lat.toDouble
      if (ordertype == 2){
        Target_node(index) = value

        value = data._3
      }

      // Types 0 and 1 link to the nearest core within MAX_DISTANCE whose rho is strictly higher
      // than their own. Without one they stay self-linked. Strictly rising rho keeps the chains
      // between cores from looping.
      if(ordertype != 2){
        var target = index
        var min_distance = MAX_DISTANCE

        type_broadcast.value.foreach(tdata => {
          val d_lng = tdata._1.lng.toDouble
          val d_lat = tdata._1.lat.toDouble

          if ((tdata._2 == 1) && (abs(lng + lat - d_lat - d_lng) <= max_diff)) {
            val distance = sphere_distance(lng, lat, d_lng, d_lat)

            if((distance < MAX_DISTANCE) && (distance < min_distance)
              && (index_hash(getkey(data._1)) != index_hash(getkey(tdata._1)))
              && (value < tdata._3)) {
              target = index_hash(getkey(tdata._1))
              min_distance = distance
            }
          }
        })
        value = target

        Target_node(index) = value
      }
    })

    val Point_Cluster = new Array[Int](Target_node.length)
    for(i <- 0 to Target_node.length-1){
      // Target_node only ever holds indices here, so the -1 branch needs an entry explicitly set
      // to -1.
      if(Target_node(i) == -1){
        Point_Cluster(i) = -1
      }
      else
        Point_Cluster(i) = find_set(i, Target_node)
    }

    // Maps each root index to the set of the other indices that reach it; a root reached by no
    // other point gets no entry and so no Cluster.
    val Order_Cluster = mutable.Map[Int, mutable.Set[Int]]()
    for(i <- 0 to Point_Cluster.length-1){
      if (Point_Cluster(i) != -1){
        if(Order_Cluster.contains(Point_Cluster(i)) && Point_Cluster(i) != i){
          Order_Cluster(Point_Cluster(i)) += i
        }
        else{
          if (Point_Cluster(i) != i){
            Order_Cluster += (Point_Cluster(i) -> mutable.Set(i))
          }
        }
      }
    }

    //统计聚类后的结果

    val Order_Count = data.map(order => {
      order.count
    }).reduce(_+_)

    Order_Cluster.foreach(C=> {
      val orders_index = C._2
      val cluster = C._1

      val order = data_array(cluster)

      val driver = data_array(cluster).driver_id
      val order_core = data_array(cluster).lng + ','+ data_array(cluster).lat
      val lng = data_array(cluster).lng.toDouble
      val lat = data_array(cluster).lat.toDouble

      val order_rho = rho_map(getkey(order))

      var order_area = 0.0
      var order_count = order.count

      orders_index.foreach(oid => {
        val d_lng = data_array(oid).lng.toDouble
        val d_lat = data_array(oid).lat.toDouble

        val distance = sphere_distance(lng, lat, d_lng, d_lat)
        order_area += distance * data_array(oid).count

        order_count +=  data_array(oid).count
      })

      // The root's own count is in order_count, so the mean distance is weighted over the root too
      // (at distance 0). Example: root count 2, members at 100 m and 300 m with count 1 each give
      // (100+300)/4 = 100.
      order_area = order_area / order_count

      var order_bias = 0.0

      orders_index.foreach(oid => {
        val d_lng = data_array(oid).lng.toDouble
        val d_lat = data_array(oid).lat.toDouble

        val distance = sphere_distance(lng, lat, d_lng, d_lat)
        order_bias += pow(distance - order_area, 2) * data_array(oid).count
      })

      // Weighted spread of member distances around order_area. In the example above the sum is 0 +
      // 200^2 = 40000, and sqrt(40000/4) = 100; the root adds nothing to the sum but is in the
      // divisor.
      order_bias = sqrt(order_bias/order_count)

      val order_rate = order_count.toDouble / Order_Count

      val one_cluster = new Cluster(driver, order_core, order_rho.toString, math.floor(order_area).toString, math.floor(order_bias).toString, order_count.toString, df.format(order_rate))

      result += one_cluster
    })

    return result.toArray

  }

  // Returns whole minutes: the millisecond difference is divided as a Long before becoming Double,
  // so 90 seconds gives 1.0. An unparseable time throws.
  def getminitespace(time1:String, time2:String):Double ={

    val sdf:SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    val d1 = sdf.parse(time1).getTime

    val d2 = sdf.parse(time2).getTime

    Math.abs(d2 - d1) / (60*1000)
  }

  // Non-lenient parsing rejects out-of-range fields such as month 13; any exception gives false.
  def isValidDate(str:String):Boolean = {
    var convertSuccess=true
    val format:SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    try{
      format.setLenient(false);
      format.parse(str);
    }catch{
      case e:Exception =>{
        convertSuccess=false;
      }
    }
    return convertSuccess;
  }

  // Walks the time-sorted points with an anchor i and a probe j. j moves on while the gap is under
  // MIN_TS; once it is long enough, a match in formatted coordinates keeps a copy of the anchor
  // and moves the anchor to j, and a mismatch moves the anchor forward. Example: 10:00 and 10:25
  // at the same grid point keep the 10:00 point.
  def getrest(data: Iterable[dloc]): Array[dloc] = {
    val dd = data.toArray

    // Sorting on the string works chronologically because the format has fixed width and puts the
    // largest unit first.
    val d = dd.sortBy {
      case (dloc) => dloc.loc_time

    }

    val result = new ArrayBuffer[dloc]
    var i = 0
    var j = 1

    while (i < d.length && j < d.length){
      try {
        val a = d(i)
        val b = d(j)
        val timespace = getminitespace(a.loc_time, b.loc_time)
        if (timespace < MIN_TS) {
          j = j + 1
        }
        else {
          if (a.lng == b.lng && a.lat == b.lat) {
            val one_dloc = new dloc(a.driver_id, a.loc_time, a.lng, a.lat, a.state, a.count)
            result += one_dloc
            i = j
            j = j + 1
          }
          else {
            i = i + 1
          }
        }
      }catch{

        // A time that fails to parse moves both pointers on, skipping that pair.
        case e:Exception =>{
          i = i + 1
          j = j + 1
        }
      }
    }

    return result.toArray

   }

  def getfirst(data: Iterable[dloc]): mutable.Map[dloc,dloc] = {
    val dd = data.toArray

    val d = dd.sortBy {
      case (dloc) => dloc.loc_time
    }

    var timespace = 0.0

    // Empty input throws here. Only the last gap of at least MIN_TIME_GAP minutes survives, since
    // each later gap overwrites both points.
    var first_dloc: dloc = d(0)
    var last_dloc: dloc = d(d.length-1)

    val firstlast = new mutable.HashMap[dloc,dloc]()

    for(i <- 0 to (dd.length-2)){
        timespace = getminitespace(d(i).loc_time, d(i+1).loc_time)

        if (timespace >= MIN_TIME_GAP){
          last_dloc = d(i)
          first_dloc = d(i+1)

        }
    }
    // The += returns the map itself, which is the method's result: one entry from the point after
    // the gap to the point before it, or from the earliest to the latest point when no gap is long
    // enough.
    firstlast += (first_dloc -> last_dloc)
  }

  // Returns two flags per driver as keys mapped to 1: key 1 or 0 for whether the chosen first
  // point is earlier than the chosen last, and key 2 or 3 for whether they are under 300 m apart.
  // Empty input throws at d(0).
  def getfirstlast(data: Iterable[dloc]): mutable.Map[Int,Int] = {
    val dd = data.toArray

    val d = dd.sortBy {
      case (dloc) => dloc.loc_time
    }

    var timespace = 0.0

    var first_dloc: dloc = d(0)

    if (d.length > 10) {
      // With more than ten points the default first point is the tenth one.
      first_dloc = d(9)
    }


    var last_dloc: dloc = d(d.length-1)

    val firstlast = new mutable.HashMap[Int,Int]()
    val flloctime = new mutable.HashMap[Int,Int]()

    for(i <- 0 to (dd.length-2)){
      timespace = getminitespace(d(i).loc_time, d(i+1).loc_time)

      if (timespace >= MIN_TIME_GAP){
        last_dloc = d(i)

        first_dloc = d(i+1)
        // After a long gap, first moves to the point ten places after d(i), or to d(i+1) when the
        // trail is too short, and last to the point just before the gap; a later gap overrides an
        // earlier one.
        if (d.length > i+10) {
          first_dloc = d(i + 10)
        }
      }

    }

    //首尾点时间先后 0：不合法 1：合法
    if (first_dloc.loc_time < last_dloc.loc_time) {
      flloctime += (1 -> 1)
    }
    else
      flloctime += (0 -> 1)
    //首尾点距离是否小于0.3 2：小于 3:大于 (0.3 km; sphere_distance gives metres)
    val distance = sphere_distance(first_dloc.lng.toDouble, first_dloc.lat.toDouble, last_dloc.lng.toDouble, last_dloc.lat.toDouble)
    if (distance < 0.3 * 1000) {
      flloctime += (2 -> 1)
    }
    else
      flloctime += (3 -> 1)

  }

  // Picks one pair per driver: the earliest point with state "9999" and the latest switch into
  // state "10000", with placeholder points of time "NULL" and coordinates "0" where none is found.
  // The loop covers indices 1 to length-2, so the first and last points are never picked, and one-
  // or two-point trails keep both placeholders.
  def getfirstlasttime(data: Iterable[dloc]): mutable.Map[dloc,dloc] = {
    val dd = data.toArray

    //轨迹点集合按时间进行排序
    val d = dd.sortBy {
      case (dloc) => dloc.loc_time
    }

    var timespace = 0.0

    //初始化首尾点
    var first_dloc: dloc = new dloc(d(0).driver_id,"NULL","0","0","0",1)
    var last_dloc: dloc =  new dloc(d(0).driver_id,"NULL","0","0","0",1)

    val firstlast = new mutable.HashMap[dloc,dloc]()

    //用来记录首点状态
    var first_flag = 1
    //用来判断, 找到第一个9999的点和最后一次10000的点, 把她们的为状态存放在first_last
    var last_flag = 1
    var last_appear = 0

    for(i <- 1 to (dd.length-2)){
      if (first_flag == 1 ) {
        if (d(i).state == "9999" ) {
          first_dloc = d(i)
          first_flag = 0
        }
      }
      if (last_flag == 1) {
        if (d(i-1).state != "10000" && d(i).state == "10000") {
          last_dloc = d(i)
          last_appear = 1
        }
      }


      timespace = getminitespace(d(i).loc_time, d(i+1).loc_time)

      if (timespace >= MIN_TIME_GAP){
        if (first_flag == 1 ) {}
        // Once a switch into "10000" has been seen, the next long gap freezes last_dloc, so later
        // switches are ignored.
        if (last_appear == 1) {
          last_flag = 0
        }
      }
    }

    // If last_dloc was never frozen, it is kept only when the trail's final point is still in
    // state "10000".
    if (last_flag == 1) {
      if (d(d.length-1).state != "10000") {
        last_dloc = new dloc(d(0).driver_id,"NULL","0","0","0",1)
      }
    }

    firstlast += (first_dloc -> last_dloc)
  }


  // Runs on a local master with two threads and reads the fixed path "driver_loc/add"; the assert
  // requires params.input to be set.
  def run(params: Params) {
    //创建SparkConf()并设置App名称
    val conf = new SparkConf().setAppName("driver restloc").setMaster("local[2]")
    //创建SparkContext，该对象是提交spark App的入口
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)

    assert(params.input != null)

    val sqlContext = new HiveContext(sc)

    //获得driver osr数据

    val inputdata = sc.textFile("driver_loc/add")

    // Groups to (driver_id, records), so each later step sees one driver's full trail.
    val qual = inputdata.map(LocFunFile).filter(_.state != "123").groupBy(_.driver_id)

    //设置默认并行度

    val numPartitions = sc.defaultParallelism
    val locdata = qual.repartition(numPartitions)

    println("轨迹数据大小为" + locdata.count)

    // Only the key of each getfirst pair, the point after the gap, is written to outputfirst.
    val rest = locdata.map(a => (a._1, getfirst(a._2))).flatMap(a => a._2)

    var firstlast = locdata.map(a => (a._1,getfirstlast(a._2))).flatMap(a => a._2).cache()
    // Each driver contributes two flag pairs, so this count is twice the number of drivers.
    println("司机数" + firstlast.count)

    // Summing the 1s gives, per flag key, how many drivers fall in that category.
    firstlast.reduceByKey(_+_).foreach(s => {println("对比时间人数" + s._1 + "\t" + s._2)})

    rest.map(line => {
      line._1.driver_id + '\t' + line._1.loc_time + '\t' + line._1.lng + '\t' + line._1.lat + '\t' + line._1.count
    }).saveAsTextFile(params.outputfirst)

    // repartition(2) makes the outputlast directory hold two part files.
    var firstlast1 = locdata.map(a => (a._1,getfirstlasttime(a._2))).flatMap(a => a._2).cache()
    firstlast1.map(line => {
      line._1.driver_id + '\t' + line._1.loc_time + '\t' + line._1.lng + '\t' + line._1.lat + '\t' + line._2.loc_time + '\t' + line._2.lng + '\t' + line._2.lat
    }).repartition(2).saveAsTextFile(params.outputlast)

    sc.stop()
  }

}
