/*
 * Reads the HBase table "test" into a Spark RDD through TableInputFormat, limited to a scan time
 * range, then prints the row count, each (key, Result) pair and, for up to ten rows, the row key
 * with the cells of column cf:a. getAllRecord reads one row through a direct client scanner, apart
 * from Spark.
 */
package com.lorvimex.spark.demo.database

import org.apache.hadoop.fs.Path
import org.apache.hadoop.hbase.client.{HTable, Scan}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.{HBaseConfiguration, client}
import org.apache.spark._

object HbaseTest {
  def getAllRecord(tableName: String, conf: HBaseConfiguration) {
    val table: HTable = new HTable(conf, tableName)
    val s: client.Scan = new Scan()
    val rScan = table.getScanner(s)
     // Advances the scanner once and drops that row.
     rScan.next()
    rScan.close()
    table.close()
  }
  def main(args: Array[String]) {
    val sc = new SparkContext("local[2]", "HBaseTest",
      System.getenv("SPARK_HOME"))
    val conf = HBaseConfiguration.create()
    conf.addResource(new Path("hbase-site.xml"))
println("step 0")
    val scan = new Scan()

    // Read the "test" table, limited to the given timestamp range
    conf.set(TableInputFormat.INPUT_TABLE, "test")
    conf.set(TableInputFormat.SCAN_TIMERANGE_START, "1409638347395")
    conf.set(TableInputFormat.SCAN_TIMERANGE_END, "1409638355343")

    val hBaseRDD = sc.newAPIHadoopRDD(conf, classOf[TableInputFormat],
      classOf[ImmutableBytesWritable],
      classOf[org.apache.hadoop.hbase.client.Result])
// The RDD is not cached, so count, foreach and take each run the HBase scan again.
println("-----------count-------"+hBaseRDD.count())
 hBaseRDD.foreach(println(_))

    hBaseRDD.map(tuple => tuple._2)
      .map(result => (Bytes.toString(result.getRow),
        result.getColumnCells("cf".getBytes(), "a".getBytes())
      )).take(10).foreach(println)

println("fininsh 1")
    System.exit(0)
  }
}
