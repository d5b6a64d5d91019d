/*
 * Holds seven string values for one driver, copied once into mutable fields, so later reassigning
 * a constructor var leaves its copy unchanged.
 */
package com.quariria.spark.ml.driver.dloc

class Cluster(var driver:String, var core:String, var rho:String, var area:String, var bias:String, var count:String, var rate:String) extends Serializable {
  var driver_id = driver
  var order_core = core
  var order_rho = rho
  var order_area = area
  var order_bias = bias
  var order_count = count
  var order_rate = rate
}
