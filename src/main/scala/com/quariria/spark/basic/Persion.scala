/*
 * Mutable holder of a name and gender, each starting empty.
 */
package com.quariria.spark.basic

class Persion {
  var name: String = ""
  var gender: String = ""
}
