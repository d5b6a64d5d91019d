/*
 * Parses driver location records into dp objects and computes great-circle distances between
 * coordinates on Spark. Each input line is split on '|', its longitude and latitude are rounded to
 * three-decimal strings through the shared df formatter, and the result is wrapped in a dp. run
 * builds the Spark context from Params, parses and groups the records by driver id, then stops the
 * context.
 */
package com.quariria.spark.ml.density_peak

import java.text.{DecimalFormat, SimpleDateFormat}

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.hive.HiveContext
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.Row

object density_peak {

  val PI = 3.1415926
  val EARTH_RADIUS = 6378.137

  /**
    * 经纬度转化成弧度
    */
  def rad(d: Double): Double = {
    d * PI / 180.0
  }

  /**
    * 利用半正矢公式计算两经纬度距离（米）
    */
  def sphere_distance(lng1: Double, lat1: Double, lng2: Double, lat2: Double): Double = {
    val radlat1: Double = rad(lat1)
    val radlat2: Double = rad(lat2)
    val a: Double = radlat1 - radlat2
    val b: Double = rad(lng1) - rad(lng2)

    var s: Double = 2 * math.asin(math.sqrt(math.pow(math.sin(a / 2), 2) +
      math.cos(radlat1) * math.cos(radlat2) * math.pow(math.sin(b / 2), 2)))
    // Converts the unit-sphere angle to meters (radius in km times 1000) and rounds to a whole
    // meter, so two points 0.001 degrees of latitude apart give 111 meters.
    s = math.round(s * EARTH_RADIUS * 1000 )
    math.max(s, -s)
  }

  val max_diff = 0.03
  val df:DecimalFormat = new DecimalFormat()
  // Always exactly three fraction digits, so 116.40749 becomes "116.407". Coordinates are kept as
  // these strings. df is not thread-safe, so tasks take turns on it.
  df.setMaximumFractionDigits(3)
  df.setMinimumFractionDigits(3)
  val sdf:SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

  val MAX_DISTANCE = 3000
  val MIN_DIFF = 0.3
  val MIN_DC = 0.1
  val MIN_TS = 20
  val MAX_DIS = 650

  /**
   * Field 1 is the driver id, 18 and 19 are longitude and latitude, and 23 is the count; a short
   * line or a non-numeric field throws, since nothing is caught here.
   */
  def LocFunFile(line: String) = df.synchronized {
    val s = line.split("\\|")
    var lng = df.format(s(18).toDouble)
    var lat = df.format(s(19).toDouble)
    new dp(s(1), lng, lat, s(23).toInt)
  }

  def acceptFile(line: Row) = df.synchronized {
    try{
      var lng = df.format(line.getString(1).toDouble)
      var lat = df.format(line.getString(2).toDouble)
      new dp(line.getString(0), lng, lat, line.getString(3).toInt)
    }
    catch{ case e: Exception =>
      new dp("0", "0", "0", 0)
    }
  }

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

    var c: Params = Params()
    c.input = "spark_loc/driver_loc"
    c.output = "spark_loc/driver_residence"
    c.output_first = "spark_loc/driver_residence_first"
    c.dc = "200"
    c.distance = "650"  //计算点与点两两之间距离时，设置的最远的距离
    c.rho = "2"
    run(c)
  }

  def run(params: Params) {

    val conf = new SparkConf()
      .setAppName(s"driver residence")
      .setMaster("local[2]")

    //初始化程序入口
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)

    assert(params.input != null)

    //初始化HiveContext
    new HiveContext(sc)

    // These locals shadow the object's MAX_DIS and MIN_DC, so inside run the values come from
    // params; a null or non-numeric entry throws here.
    val MAX_DIS = params.distance.toDouble
    val MIN_DC = params.dc.toDouble
    val RHO = params.rho.toInt

    println("MAX_DISTANCE,MAX_DIS,MIN_DC,RHO ", MAX_DISTANCE, MAX_DIS, MIN_DC, RHO )

    // Records are grouped by driver id into one (id, Iterable[dp]) pair per driver.
    var inputdata = sc.textFile("driver_loc/add").map(LocFunFile).groupBy(_.driver_id)
    val numPartitions = sc.defaultParallelism
    inputdata.repartition(numPartitions).cache()

    //程序处理结束，stop掉context
    sc.stop()
  }
}
