/*
 * Pairs a driver id with longitude and latitude strings and an integer count, copied once into
 * serializable fields.
 */
package com.quariria.spark.ml.driver_strive_order

class ForCluster(var did: String, var lng_param: String, var lat_param: String, var count_param: Int) extends Serializable {
  var driver_id = did
  var lng = lng_param
  var lat = lat_param
  var count = count_param
}
