/*
 * Finds where drivers stop, working from timestamped GPS lines in which each point's coordinates
 * are rounded to three decimals. run groups the points by driver and writes two outputs. The first
 * is gas-station stops: a stay of 1–30 minutes at a coordinate found in a gas-station table. The
 * second is rest points chosen by getrest. DPCA groups collected points by density peaks and
 * summarises each cluster with size and spread figures, using broadcast copies of the data. The
 * shared DecimalFormat df is used under df.synchronized wherever tasks may call it concurrently.
 */
package com.quariria.spark.ml.driver.dloc

import java.text.{DecimalFormat, SimpleDateFormat}

import org.apache.log4j.{Level, Logger}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkContext, SparkConf}

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

object gs_driver_residence_loc {


  val PI: Double = 3.1415926
  /**
   * Kilometres; sphere_distance multiplies by 1000, so distances come out in metres.
   */
  val EARTH_RADIUS: Double = 6378.137
  /**
   * Bound, in degrees, on |(lng1+lat1) − (lng2+lat2)|, used as a cheap prefilter before computing
   * a real distance.
   */
  val max_diff: Double = 0.03
  val df:DecimalFormat = new DecimalFormat()
  df.setMaximumFractionDigits(3)
  df.setMinimumFractionDigits(3)
  //定义日期类
  val sdf:SimpleDateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
  /**
   * MAX_DISTANCE, MAX_DIS and MIN_DC are compared with sphere_distance results in metres; MIN_TS
   * is compared with getminitespace results in minutes.
   */
  val MAX_DISTANCE:Int = 3000
  val MIN_DIFF:Double = 0.3
  val MIN_DC:Double = 0.1
  val MIN_TS:Int = 20
  val MAX_DIS:Int = 650

  /**
   * Mutable holder filled in by main. run parses distance, dc and rho and only checks input for
   * null, reading its text inputs from fixed paths.
   */
  case class Params(
                     var input: String = null,
                     var output: String = null,
                     var output_first: String = null,
                     var dc: String = null,
                     var distance: String = null,
                     var rho: String = null,
                     var delta: String = null
                     )

  def main(args: Array[String]) {
    val defaultParams: Params = Params()
    defaultParams.input = "spark_loc/driver_loc"
    defaultParams.output = "spark_loc/driver_residence"
    defaultParams.output_first = "spark_loc/driver_residence_first"
    defaultParams.dc = "200"
    defaultParams.distance = "650"
    defaultParams.rho = "2"
    run(defaultParams)
  }

  /**
   * Expects columns driver_id, loc_time, lng, lat, state, each as a string; every point starts
   * with count 1.
   */
  def LocFun(line: Row): dloc = df.synchronized {
    // The formatter keeps exactly three decimals, so 116.40739 becomes "116.407". Points that
    // round to the same string later share one key. df is not thread-safe, so tasks take turns on
    // it.
    val lng = df.format(line.getString(2).toDouble)
    val lat = df.format(line.getString(3).toDouble)
    new dloc(line.getString(0), line.getString(1), lng, lat, line.getString(4), 1)
  }

  /**
   * Same layout as LocFun but from a tab-separated line; a short line or a non-numeric coordinate
   * throws.
   */
  def LocFunFile(line: String): dloc = df.synchronized {
    val parts = line.split('\t')
    val lng = df.format(parts(2).toDouble)
    val lat = df.format(parts(3).toDouble)
    new dloc(parts(0), parts(1), lng, lat, parts(4), 1)
  }

  /**
   * '&'-separated line whose fields 6 and 7 are key=value pairs; the text after the first '=' is
   * taken as lng and lat.
   */
  def assignFile(line: String): dloc = df.synchronized {
    val parts = line.split('&')
    val lng = df.format(parts(6).split("=")(1).toDouble)
    val lat = df.format(parts(7).split("=")(1).toDouble)
    new dloc(parts(0), parts(1), lng, lat, parts(4), 1)
  }

  def rad(d: Double): Double = {
    d * PI / 180.0
  }

  /**
   * Haversine formula, rounded to whole metres. Example: two points 0.001° of latitude apart give
   * s ≈ 1.745e-5 rad, times 6378137 ≈ 111 m.
   */
  def sphere_distance(lng1: Double, lat1: Double, lng2: Double, lat2: Double): Double = {
    val radlat1: Double = rad(lat1)
    val radlat2: Double = rad(lat2)
    val a: Double = radlat1 - radlat2
    val b: Double = rad(lng1) - rad(lng2)
    var s: Double = 2 * math.asin(math.sqrt(math.pow(math.sin(a / 2), 2) + math.cos(radlat1) * math.cos(radlat2) * math.pow(math.sin(b / 2), 2)))
    s = math.round(s * EARTH_RADIUS * 1000)
    math.max(s, -s)
  }

  /**
   * Identity of a point in DPCA. Points that share the same rounded lng and lat share one key, so
   * the later index wins in index_map.
   */
  def getkey(order: dloc): String = order.lng + "_" + order.lat

  /**
   * Follows parent links until an index points to itself. The chain must end in such a root, or
   * the loop never stops.
   */
  def find_set(index: Int, Target_node: Array[Int]): Int = {
    var result: Int = index
    while (result != Target_node(result)) {
      result = Target_node(result)
    }
    result
  }

  /**
   * Runs on the driver: all points are collected and broadcast, so memory and the O(n²) scans grow
   * with the full data set. MAX_DISTANCE and MIN_DC here are parameters that shadow the object
   * constants.
   */
  def DPCA(data: RDD[dloc], sc: SparkContext, MAX_DISTANCE: Double, MIN_DC: Double, RHO: Int): (Array[Cluster]) = {
    var result: mutable.ArrayBuffer[Cluster] = mutable.ArrayBuffer[Cluster]()
    //broadcast all the data
    val data_array: Array[dloc] = data.collect()
    val data_broadcast = sc.broadcast(data_array)
    val index_map: mutable.HashMap[String, Int] = mutable.HashMap[String, Int]()
    for (i <- 0 to data_array.length - 1) {
      index_map += (getkey(data_array(i)) -> i)
    }
    val index_broadcast = sc.broadcast(index_map)

    // rho of a point is the summed count of all points within MIN_DC metres of it. collectAsMap
    // keeps one entry per key.
    var rho_map: scala.collection.Map[String, Int] = data.map(order => {
      val points: Array[dloc] = data_broadcast.value
      var count: Int = 0
      val lng: Double = order.lng.toDouble
      val lat: Double = order.lat.toDouble
      points.foreach(data => {
        val d_lng: Double = data.lng.toDouble
        val d_lat: Double = data.lat.toDouble
        // The coordinate-sum test is a cheap prefilter before the trigonometric distance. The
        // point itself passes at distance 0, so its own count is part of its rho. Every point
        // scans all n points.
        if (math.abs(lng + lat - d_lat - d_lng) <= max_diff && sphere_distance(lng, lat, d_lng, d_lat) < MIN_DC)
          count = count + data.count
      })
      (getkey(order), count)
    }).collectAsMap()

    val rho_broadcast = sc.broadcast(rho_map)
    // Type 1 marks a core, with rho ≥ RHO, and keeps rho as value. Type 2 marks a non-core point
    // within MIN_DC of a core, with the nearest such core's index as value. Type 0 keeps its rho.
    val type_data: RDD[(dloc, Int, Int)] = data.map(order => {
      val points: Array[dloc] = data_broadcast.value
      val index_hash: mutable.HashMap[String, Int] = index_broadcast.value
      var ordertype: Int = 0
      var value: Int = rho_broadcast.value(getkey(order))
      val lng: Double = order.lng.toDouble
      val lat: Double = order.lat.toDouble
      if (value >= RHO) {
        ordertype = 1
      }
      else {
        var min_distance: Double = MIN_DC
        points.foreach(data => {
          val d_lat: Double = data.lat.toDouble
          val d_lng: Double = data.lng.toDouble
          if (math.abs(lng + lat - d_lat - d_lng) <= max_diff && rho_broadcast.value(getkey(data))>= RHO) {
            val distance: Double = sphere_distance(lng, lat, d_lng, d_lat)
            if (distance < MIN_DC && distance < min_distance) {
              ordertype = 2
              value = index_hash(getkey(data))
              min_distance = distance
            }
          }
        }
        )
      }
      (order,ordertype,value)
    }).cache()
    val type_b: Array[(dloc, Int, Int)] = type_data.collect()
    val type_broadcast = sc.broadcast(type_b)
    // Builds parent links for find_set. Each type-2 point points at its core. Every other point
    // points at the nearest type-1 point within MAX_DISTANCE whose value is larger, or else at
    // itself, which makes it a root.
    var Target_node: Array[Int] = new Array[Int](data.count().toInt)
    type_b.foreach(data => {
      val index_hash: mutable.HashMap[String, Int] = index_broadcast.value
      val order: dloc = data._1
      val ordertype: Int = data._2
      var value: Int = data._3
      val index: Int = index_hash(getkey(data._1))
      val lng: Double = order.lng.toDouble
      val lat: Double = order.lat.toDouble
      if (ordertype == 2) {
        Target_node(index) = value
        value = data._3
      }

      if (ordertype != 2) {
        var target: Int = index
        var min_distance: Double = MAX_DISTANCE
        type_broadcast.value.foreach(tdata => {
          val d_lng: Double = tdata._1.lng.toDouble
          val d_lat: Double = tdata._1.lat.toDouble
          if (tdata._2 == 1 && math.abs(lng + lat - d_lat - d_lng) <= max_diff) {
            val distance: Double = sphere_distance(lng, lat, d_lng, d_lat)
            if (distance < MAX_DISTANCE && distance < min_distance && index_hash(getkey(data._1)) != index_hash(getkey(tdata._1))) {
              // For type 0 and 1 both sides hold rho here, so a link only goes toward higher
              // density; without a denser core in range, target stays at index.
              if (value < tdata._3) {
                target = index_hash(getkey(tdata._1))
                min_distance = distance
              }
            }
          }
        })
        value = target
        Target_node(index) = value
      }
    })
    // Resolves every point to its root, so a point two links from its root still lands in the
    // root's cluster.
    var Point_Cluster: Array[Int] = new Array[Int](Target_node.length)

    for (i <- 0 to Target_node.length - 1) {
      if (Target_node(i) == -1) {
        Point_Cluster(i) = -1
      }
      else {
        Point_Cluster(i) = find_set(i, Target_node)
      }
    }
    // Maps each root to its members, excluding the root itself; a root that nothing links to
    // yields no cluster.
    var Order_Cluster: mutable.Map[Int, mutable.Set[Int]] = mutable.Map[Int, mutable.Set[Int]]()

    for (i <- 0 to Point_Cluster.length - 1) {
      if (Point_Cluster(i) != -1) {
        if (Order_Cluster.contains(Point_Cluster(i)) && Point_Cluster(i) != i) {
          Order_Cluster(Point_Cluster(i)) += i
        }
        else if (Point_Cluster(i) != i) {
          Order_Cluster += (Point_Cluster(i) -> mutable.Set(i))
        }
      }
    }
    // Total count over all points, the denominator of each cluster's order_rate.
    var Order_Count: Int = data.map(order => order.count).reduce(_ + _)
    // order_area is the count-weighted mean distance from root to members, with the root's own
    // count added at distance 0. Example: root count 2, one member at 100 m with count 2 gives
    // area 200/4 = 50 and bias sqrt(2500·2/4) ≈ 35.
    Order_Cluster.foreach(C => {
      val orders_index = C._2
      val cluster:Int = C._1
      val order: dloc = data_array(cluster)
      val driver:String = data_array(cluster).driver_id
      val order_core:String = data_array(cluster).lng + "," + data_array(cluster).lat
      val lng:Double = data_array(cluster).lng.toDouble
      val lat:Double = data_array(cluster).lat.toDouble
      val order_rho = rho_map(getkey(order))
      var order_area: Double = 0
      var order_count:Int = order.count
      for (oid <- orders_index) {
        val d_lng = data_array(oid).lng.toDouble
        val d_lat = data_array(oid).lat.toDouble
        val distance = sphere_distance(lng, lat, d_lng, d_lat)
        order_area = order_area + distance * data_array(oid).count
        order_count = order_count + data_array(oid).count
      }
      order_area /= order_count

      var order_bias: Double = 0
      for (oid <- orders_index) {
        val d_lng = data_array(oid).lng.toDouble
        val d_lat = data_array(oid).lat.toDouble
        val distance = sphere_distance(lng, lat, d_lng, d_lat)
        order_bias = order_bias + math.pow(distance - order_area, 2) * data_array(oid).count
      }
      order_bias = math.sqrt(order_bias / order_count)
      val order_rate: Double = order_count.toDouble / Order_Count
      val one_cluster:Cluster = new Cluster(driver, order_core, order_rho.toString, math.floor(order_area).toString, math.floor(order_bias).toString, order_count.toString, df.format(order_rate))
      result += one_cluster
    })
    (result.toArray)
  }

  /**
   * True when the shared sdf parses the string without throwing. sdf is not synchronized here.
   */
  def isValidDate(time1:String): Boolean ={
    var convertSuccess:Boolean = true
    try{

      sdf.parse(time1)
    }catch{
      case e:Exception =>{
        convertSuccess = false
      }
    }
    return convertSuccess
  }

  /**
   * Builds its own formatter per call rather than sharing sdf. The Long division truncates to
   * whole minutes, so 19 min 59 s gives 19. Unparseable input throws.
   */
  def getminitespace(time1:String,time2:String): Double ={
    //注册一个时间类
    val sdf:SimpleDateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val d1:Long = sdf.parse(time1).getTime
    val d2:Long = sdf.parse(time2).getTime
    math.abs(d2-d1)/60000
  }

  /**
   * Sorts by loc_time as a string, which is chronological for the fixed-width pattern. Anchor i
   * and probe j scan forward; a probe at least MIN_TS minutes later and within MAX_DISTANCE metres
   * records the anchor once while flag is 1.
   */
  def getrest1(data:Iterable[dloc]): Array[dloc] ={
    val dd:Array[dloc] = data.toArray
    val d:Array[dloc] = dd.sortBy(_.loc_time)
    val result:ArrayBuffer[dloc] = ArrayBuffer[dloc]()
    var i:Int = 0
    var j =1
    var flag:Int = 0
    while(i< d.length &&j<d.length){
      try{
        var a:dloc = d(i)
        var b:dloc = d(j)
        var timespace :Double= getminitespace(a.loc_time,b.loc_time)
        if(timespace<MIN_TS) {
          j = j + 1
          flag = 0
        }
        else {
          val lng1 = a.lng.toDouble
          val lat1 = a.lat.toDouble
          val lng2 = b.lng.toDouble
          val lat2 = b.lat.toDouble
          // A far probe ends the stay. If the anchor was already recorded, the scan jumps past it
          // to j.
          if (math.abs(lng1 + lat1 - lng2 - lat2) >= max_diff) {
            i = i + 1
            if (flag == 1) {
              i = j
              j = j + 1
            }
            flag = 0
          } else {
            val distance = sphere_distance(lng1, lat1, lng2, lat2)
            if (distance > MAX_DISTANCE) {
              i = i + 1
              if (flag == 1) {
                i = j
                j = j + 1
              }
              flag = 0
            }
            else {
              val one_dloc:dloc = new dloc(a.driver_id, a.loc_time, a.lng, a.lat, a.state, a.count)
              if (flag == 0) {
                result += one_dloc
                flag = 1
              }
              j = j + 1
            }
          }

        }
      }catch {
        // Any parse or conversion failure skips both the anchor and the probe.
        case e: Exception => {
          i = i + 1
          j = j + 1
        }
      }
    }
    (result.toArray)
  }

  /**
   * The probe j advances until it is at least MIN_TS minutes after anchor i. The span i..j is then
   * sampled, and d(i) is recorded if every sample is within MAX_DIS metres. flag keeps
   * back-to-back rest spans to one record, their first anchor.
   */
  def getrest(data:Iterable[dloc], MAX_DIS: Double = MAX_DIS): Array[dloc] ={
    val dd:Array[dloc] = data.toArray
    val d:Array[dloc] = dd.sortBy(_.loc_time)
    val result:ArrayBuffer[dloc] = ArrayBuffer[dloc]()
    var i:Int = 0
    var j =1
    var flag:Int = 0
    while(i< d.length &&j<d.length){
      try {
        var a:dloc = d(i)
        var b:dloc = d(j)
        var timespace :Double= getminitespace(a.loc_time,b.loc_time)
        if(timespace<MIN_TS)
          j=j+1
        else
        {
          // check points between i and j in steps; the span is a rest only if all stay within MAX_DIS of d(i)
          var delta = math.max(math.round((j-i)*1.0/10),1)
          var num = (j - i) / delta
          var k = 1
          var IsRest = true
          var z = 0
          while (k <= num && IsRest) {
            if (k == num) {
              z = j
            }
            else
              z = (i + k * delta).toInt
            var lng1 = d(i).lng.toDouble
            var lat1 = d(i).lat.toDouble
            var lng2 = d(z).lng.toDouble
            var lat2 = d(z).lat.toDouble
            var distance = sphere_distance(lng1, lat1, lng2, lat2)
            // MAX_DIS is run's distance parameter, or the object constant 650 by default.
            if (distance <= MAX_DIS) {
              k = k + 1
            }
            else {
              // The anchor moves to the first sample that left the area; j stays, so the next pass
              // measures time from the new anchor.
              i = z
              flag = 0
              IsRest = false
            }
          }
          // All num samples passed. The next span starts at j, and a recorded rest is not repeated
          // until flag is cleared.
          if (k == num+1) {
            val one_dloc = new dloc(d(i).driver_id, d(i).loc_time, d(i).lng, d(i).lat, d(i).state, d(i).count)
            if (flag == 0) {
              result += one_dloc
              flag = 1
            }
            i = j
            j = j + 1
          }
          else
          {
            if(IsRest){
              i=j
              j = j+1
            }
          }
        }
      }catch {
        case e: Exception => {
          i = i + 1
          j = j + 1
        }
      }
    }
    (result.toArray)
  }

  /**
   * Returns at most one point: the earliest of the points stamped at or before 10:00:00, copied.
   */
  def getfirst(data:Iterable[dloc]): Array[dloc] ={
    val dd:Array[dloc] = data.toArray
    val first:ArrayBuffer[dloc] = ArrayBuffer[dloc]()
    var d:ArrayBuffer[dloc] = ArrayBuffer[dloc]()
    for(i<- 0 to dd.length-1){
      // Compares the time part after the first space as a string, which orders correctly for
      // HH:mm:ss; a loc_time with no space throws.
      if(dd(i).loc_time.split(" ")(1)<="10:00:00"){
        val one_dloc:dloc = new dloc(dd(i).driver_id, dd(i).loc_time, dd(i).lng, dd(i).lat, dd(i).state, dd(i).count)
        d+=one_dloc
      }
    }
    val result = d.sortBy(_.loc_time)
    // A driver with no point at or before 10:00:00 has no first point.
    if (result.isEmpty) return first.toArray
    val first_dloc:dloc = new dloc(result.head.driver_id, result.head.loc_time, result.head.lng, result.head.lat, result.head.state, result.head.count)
    first += first_dloc
    (first.toArray)
  }
  /**
   * Runs with a local two-thread master. It writes gas-station stops to output_first and rest
   * points to output.
   */
  def run(params: Params) {
    val conf = new SparkConf().setAppName(s"driver residence").setMaster("local[2]")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)

    assert(params.input != null)
    val hiveContext = new HiveContext(sc)

    // These locals shadow the object constants of the same names; MAX_DIS is handed to getrest
    // explicitly.
    val MAX_DIS: Double = params.distance.toDouble
    val MIN_DC: Double = params.dc.toDouble
    val RHO: Int = params.rho.toInt
    println("MAX_DISTANCE,MAX_DIS,MIN_DC,RHO ", MAX_DISTANCE, MAX_DIS, MIN_DC, RHO)

    val inputdata = sc.textFile("driver_loc/add")
    // Key is field 4 then field 3, formatted to three decimals and joined by a tab, so it matches
    // a point's "lng\tlat". A later line with the same key replaces an earlier one.
    val gas_station = sc.textFile("driver_loc/gas").map(line=>(df.synchronized(df.format(line.split("\t")(4).toDouble)+"\t"+df.format(line.split("\t")(3).toDouble)),line)).collect()
    var gas_hashtable:scala.collection.immutable.HashMap[String,String] = scala.collection.immutable.HashMap[String,String]()
    for(s <- gas_station)
    {
      gas_hashtable +=(s._1->s._2)
    }
    val gas_hash =sc.broadcast(gas_hashtable)
    println("gas_hashtable lenth: ",gas_hashtable.size)
    // One group of points per driver, repartitioned to the default parallelism before the
    // per-driver scans.
    val grouped:RDD[(String,Iterable[dloc])] = inputdata.map(LocFunFile).groupBy(o=>o.driver_id)
    val locdata = grouped.repartition(sc.defaultParallelism)
    // Compares raw fields 2 and 3 without reformatting, so a match needs the exact three-decimal
    // text. count() only forces the prints.
    val driver_gas = sc.textFile("driver_loc/dloc").map(line=>{
      val parts = line.split('\t')
      val lnglat = parts(2)+"\t"+parts(3)
      println("driver lnglat: "+ lnglat)
      if(gas_hash.value.contains(lnglat))
        println("driver has gas station: "+parts(0)+"\t"+gas_hash.value(lnglat))
    }).count()

    // Scans consecutive points for a run at one coordinate. When the run ends, the minutes from
    // its first point to its last are measured. A stay of 1–30 minutes at a gas-station key emits
    // driver, last time and the station line. Example: X at 08:00, 08:05 and 08:12, then Y, gives
    // 12 minutes.
    val gasstation = locdata.flatMap(a => {
      var data: Iterable[dloc] = a._2
      val dd: Array[dloc] = data.toArray
      val d: Array[dloc] = dd.sortBy(_.loc_time)
      val result: ArrayBuffer[String] = ArrayBuffer[String]()
      var i: Int = 0
      var timebegin:String  = "2015-01-01 00:00:00"
      var timespace:Double  = 0.0
      var lnglat:String  = ""
      var lnglat_n:String  = ""
      var flag: Int = 0
      var tag = 0
      while (i < d.length - 1) {
        tag = 0
        lnglat = d(i).lng +"\t"+d(i).lat
        lnglat_n = d(i + 1).lng +"\t"+d(i + 1).lat
        if (lnglat == lnglat_n) {
          if (flag == 0) {
            timebegin = d(i).loc_time
            println("flag==0 " + timebegin + "\t" + i)
          }
          flag = 1
          println("lnglat==lnglatn" + lnglat + "\t" + timebegin + "\t" + i)
        }
        else if (flag == 1) {
          timespace = getminitespace(timebegin, d(i).loc_time)
          tag = 1
          flag = 0
        }
        else
          flag = 0
        println("flag,timespace,lnglat "+flag+"\t"+timespace + "\t" + lnglat)
        if (tag == 1) {
          if (timespace >= 1 && timespace <= 30) {
            if (gas_hash.value.contains(lnglat)) {
              println("driver and gas station: " + d(i).driver_id + "\t" + gas_hash.value(lnglat))
              val dg = d(i).driver_id + "\t" + d(i).loc_time + "\t" + gas_hash.value(lnglat)
              result += dg
              tag = 0
              flag = 0
              timespace = 0.0
            }
          }

        }
        i += 1
      }
      // A run still open at the last point is closed here with i at the final index; an empty
      // group skips the loop and emits nothing.
      if(flag ==1) {
        timespace = getminitespace(timebegin, d(i).loc_time)
        tag = 1
        println("timespace: " + timespace + "\t" + lnglat)
      }
      if (tag == 1) {
        if (timespace >= 1 && timespace <= 30) {
          if (gas_hash.value.contains(lnglat)) {
            println("driver and gas station: "+ d(i).driver_id+"\t"+gas_hash.value(lnglat))
            val dg = d(i).driver_id + "\t" + d(i).loc_time + "\t" + gas_hash.value(lnglat)
            result += dg
            flag = 0
            tag = 0
            timespace = 0.0
          }
        }

      }
      result
    })
    gasstation.saveAsTextFile(params.output_first)

    // Cached because it is both counted and saved, which would otherwise repeat the per-driver
    // scan.
    val rest = locdata.map(a => (a._1, getrest(a._2, MAX_DIS))).flatMap(a => a._2).distinct().cache()
    println("休息区域数据大小为" + rest.count())
    // Tab-separated driver_id, loc_time, lng, lat, count, one line per rest point.
    rest.map(d => d.driver_id + "\t" + d.loc_time + "\t" + d.lng + "\t" + d.lat + "\t" + d.count).saveAsTextFile(params.output)
    locdata.map(a => (a._1, getfirst(a._2))).flatMap(a => a._2).distinct()
    sc.stop()
  }

}
