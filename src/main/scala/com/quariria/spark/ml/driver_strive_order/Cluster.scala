/*
 * Holds seven order metrics for one driver as strings, and is Serializable; each field copies its
 * constructor var only at construction, so later reassignment does not carry over.
 */
package com.quariria.spark.ml.driver_strive_order

class Cluster(var driver: String, var core: String, var rho: String, var area: String, var bias: String, var count: String, var rate: String) extends Serializable {
  var driver_id = driver

  // 核心工作地
  var order_core = core

  // 工作半径
  var order_rho = rho

  // 面积
  var order_area = area

  // 偏向性
  var order_bias = bias

  // 接单数
  var order_count = count

  // 接单率
  var order_rate = rate
}
