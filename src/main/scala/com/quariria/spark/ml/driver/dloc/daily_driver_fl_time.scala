/*
 * Finds, for each driver, a pair of GPS points taken from the rows of a Hive query and writes them
 * out as tab-separated text. run maps each row to a dloc with coordinates rounded to three
 * decimals, drops rows that fail to parse, groups by driver_id and hands each time-sorted group to
 * getfirstlasttime. That method picks the first point whose state is "9999" and a point where the
 * state turns into "999" or "10000" and is later followed by another state at least MIN_TIME_GAP
 * minutes after it.
 */
package com.quariria.spark.ml.driver.dloc

import java.text.DecimalFormat

import breeze.linalg.max
import breeze.numerics._
import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.hive.HiveContext
import scopt.OptionParser

import scala.collection.mutable.{HashMap, Map}

object daily_driver_fl_time {

  case class Params(input_sql: String = null,output_dir: String = null)
  val PI = 3.1415926
  //the earth radius
  val EARTH_RADIUS = 6378.137
  val max_diff = 0.03
  val df = new DecimalFormat()
  // Coordinates are kept as strings with exactly three decimals, e.g. 116.40739 becomes "116.407".
  // df is not thread-safe, so tasks take turns on it.
  df.setMaximumFractionDigits(3)
  df.setMinimumFractionDigits(3)
  /**
   * Measured in whole minutes, as returned by getminitespace, so 360 is six hours.
   */
  val MIN_TIME_GAP = 360

  def main(args: Array[String]) {
    val defaultParams = Params()

    val parser = new OptionParser[Params]("Driver") {
      head("Order Cluster")
      opt[String]("input_sql")
        .required()
        .text("input data of driver gps ")
        .action((x, c) => c.copy(input_sql= x,  output_dir = c.output_dir))
      opt[String]("output_dir")
        .required()
        .text("output data of input")
        .action((x, c) => c.copy(input_sql = c.input_sql, output_dir = x))
    }
    // parse yields None when a required option is missing, which ends the process with exit status
    // 1.
    parser.parse(args, defaultParams).map { params =>
      run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }

  /**
   * Reads columns 0 to 4 as strings. A null or non-numeric coordinate yields the all-"0"
   * placeholder, which run filters out.
   */
  def acceptFile(line: org.apache.spark.sql.Row): dloc = df.synchronized {
    try{
      val lng = df.format(line.getString(2).toDouble)
      val lat = df.format(line.getString(3).toDouble)
      new dloc(line.getString(0),line.getString(1), lng, lat, line.getString(4),1)
    } catch {
      case e: Exception =>
        new dloc("0","0","0", "0", "0", 0)
    }
  }

  def rad(d: Double): Double = {
    d * PI / 180.0
  }

  /**
   * Haversine distance converted from kilometres to whole metres by rounding; the last line takes
   * the absolute value.
   */
  def sphere_distance(lng1: Double, lat1: Double, lng2: Double, lat2: Double): Double = {
    val radlat1 = rad(lat1)
    val radlat2 = rad(lat2)
    val a = radlat1 - radlat2
    val b = rad(lng1) - rad(lng2)
    var s = 2 * asin(sqrt(pow(sin(a / 2), 2) + cos(radlat1) * cos(radlat2) * pow(sin(b / 2), 2)))
    s = s * EARTH_RADIUS
    s = round(s * 1000)
    max(s,-s)
  }

  def getminitespace(time1: String, time2: String):Double={
    val sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val d1 = sdf.parse(time1).getTime
    val d2 = sdf.parse(time2).getTime
    // The millisecond difference is a Long, so the division truncates before widening to Double: a
    // 90-second gap gives 1.0.
    Math.abs(d2 - d1) / (60 * 1000)
  }

  // splits at the last gap of at least MIN_TIME_GAP minutes between neighbouring locations
  def getfirstlast(data: Iterable[dloc]):Map[dloc,dloc] = {
    val dd = data.toArray
    // The "yyyy-MM-dd HH:mm:ss" strings sort lexically in time order.
    val d = dd.sortBy(_.loc_time)
    var timespace:Double = 0
    var first_dloc = d(0)
    if(d.length > 10){
      first_dloc = d(9)
    }

    var last_dloc = d(d.length - 1)
    val firstlast = new HashMap[dloc,dloc]

    // Every qualifying gap overwrites the pair, so the last one wins; e.g. a 400-minute gap after
    // d(4) gives last d(4) and first d(14) when there are more than 14 points.
    for(i <- 0 to dd.length -2){
      timespace = getminitespace(d(i).loc_time,d(i+1).loc_time)
      if(timespace >= MIN_TIME_GAP){
          last_dloc = d(i)
          first_dloc = d(i+1)
          if(d.length > i + 10){
            first_dloc = d(i+10)
          }
      }
    }
    firstlast += (first_dloc -> last_dloc)
  }

  // pairs the first "9999" state location with a "999"/"10000" state location
  // that is followed by a gap of at least MIN_TIME_GAP minutes
  def getfirstlasttime(data: Iterable[dloc]):Map[dloc,dloc] = {
    val dd = data.toArray
    val d = dd.sortBy(_.loc_time)
    var timespace:Double = 0

    // Placeholders with "NULL" remain in the output when no point qualifies, including groups of
    // one or two points, where the loop below never runs.
    var first_dloc = new dloc(d(0).driver_id,"NULL", "0", "0", "0", 1)
    var last_dloc = new dloc(d(0).driver_id,"NULL", "0", "0", "0", 1)
    val firstlast = new HashMap[dloc,dloc]
    var first_flag = 1
    var last_flag = 1
    var last_appear = 0
    var last_num = 0

    // Starts at 1 so d(i-1) exists; the first and last points are never taken as candidates.
    for(i <- 1 to dd.length -2){
      if(first_flag == 1){
        if(d(i).state == "9999"){
          first_dloc = d(i)
          first_flag  = 0
        }
      }
      if(last_flag == 1){
        if(d(i-1).state != "10000" && d(i-1).state != "999" && d(i).state != "10000" && d(i).state == "999"){
          last_dloc = d(i)
          last_num = i
          last_appear = 1
        } else{
          if(d(i-1).state != "10000" && d(i-1).state != "999" && d(i).state == "10000"){
            last_dloc = d(i)
            last_num = i
            last_appear = 1
          }
        }
      }
      // On the iteration that sets a candidate its state is "999" or "10000", so the gap check
      // waits for a later point.
      if(last_appear == 1){
        if(d(i).state != "10000" && d(i).state != "999"){
          timespace = getminitespace(d(last_num).loc_time,d(i).loc_time)
          if(timespace >= MIN_TIME_GAP){
            if(first_flag == 1){

            }
            if(last_appear == 1){
              // Locks the candidate; later gaps from it only grow, so it stays.
              last_flag = 0
            }
          } else {
            // A gap shorter than MIN_TIME_GAP drops this candidate, back to the placeholder, so a
            // later transition can replace it.
            last_appear = 0
            last_dloc = new dloc(d(0).driver_id,"NULL", "0", "0", "0", 1)
          }
        }

      }
    }
    firstlast += (first_dloc -> last_dloc)
  }

  def run(params: Params) {
    val conf = new SparkConf().setAppName(s"driver familiar location")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)

    assert(params.input_sql!=null )
    val hiveContext = new HiveContext(sc)
    val inputdata = hiveContext.sql(params.input_sql).repartition(sc.defaultParallelism)
    val qual = inputdata.rdd.map(line => {
      acceptFile(line)
    }).filter(_.driver_id != "0").groupBy(_.driver_id)

    val partitions: Int = sc.defaultParallelism

    val locdata = qual.repartition(partitions)

    //get the first and last location pairs
    val firstlast =
      // Each driver's map holds one entry, so flatMap emits one pair per driver.
      locdata.map(a=>(a._1,getfirstlasttime(a._2))).flatMap(a=>a._2).cache()
    // Seven columns: driver_id, then loc_time, lng and lat of the first point and of the second,
    // written as two files.
    firstlast.map(line => line._1.driver_id + "\t" + line._1.loc_time + "\t" + line._1.lng + "\t" + line._1.lat + "\t" + line._2.loc_time + "\t" + line._2.lng + "\t" + line._2.lat).repartition(2).saveAsTextFile(params.output_dir)

    sc.stop()
  }
}
