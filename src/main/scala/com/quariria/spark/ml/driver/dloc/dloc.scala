package com.quariria.spark.ml.driver.dloc

/**
 * Fields copy constructor values once; reassigning time leaves loc_time unchanged. Two dlocs with
 * equal fields are equal, so distinct drops repeated points.
 */
class dloc(var did:String, var time:String, var lng_param:String, var lat_param:String, var state_param:String, var count_param:Int) extends Serializable {
  var driver_id = did
  var loc_time = time
  var lng = lng_param
  var lat = lat_param
  var state = state_param
  var count = count_param

  override def equals(o: Any): Boolean = o match {
    case d: dloc => (driver_id, loc_time, lng, lat, state, count) == (d.driver_id, d.loc_time, d.lng, d.lat, d.state, d.count)
    case _ => false
  }

  override def hashCode: Int = (driver_id, loc_time, lng, lat, state, count).hashCode
}
