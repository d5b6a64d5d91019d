package com.quariria.spark.demo.driver

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

object ByteUtil {

  /**
   * The text of a Flume event body: the bytes remaining in the buffer, read as UTF-8. The
   * buffer's own position is left where it was.
   */
  def toMyString(body: ByteBuffer): String = {
    StandardCharsets.UTF_8.decode(body.duplicate()).toString
  }
}
