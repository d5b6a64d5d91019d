/*
 * Serializable holder for one driver location record, so Spark can ship it between tasks.
 */
package com.quariria.spark.ml.density_peak

class dp(var did:String, var lng_param:String, var lat_param:String, var count_param:Int) extends Serializable{
  var driver_id: String = did
  var lng: String = lng_param
  var lat: String = lat_param
  var count: Int = count_param
}
