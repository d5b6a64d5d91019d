// Test-data loader, not project code: fills HBase table "test" (family cf) for HbaseTest, with
// the HBase 1.x client API. The table is made anew; each argument row,timestamp,value puts
// cf:a of that row at that timestamp. Run through the start script:
//   ./run.sh scala.tools.nsc.MainGenericRunner -nc -usejavacp stubs/HbaseLoader.scala \
//     r1,1409638347395,v1 r0,1409638300000,old
import org.apache.hadoop.hbase.client.{ConnectionFactory, Put}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.{HBaseConfiguration, HColumnDescriptor, HTableDescriptor, TableName}

object HbaseLoader {
  def main(args: Array[String]): Unit = {
    val connection = ConnectionFactory.createConnection(HBaseConfiguration.create())
    try {
      val admin = connection.getAdmin
      val name = TableName.valueOf("test")
      if (admin.tableExists(name)) {
        admin.disableTable(name)
        admin.deleteTable(name)
      }
      admin.createTable(new HTableDescriptor(name).addFamily(new HColumnDescriptor("cf")))
      val table = connection.getTable(name)
      for (Array(row, timestamp, value) <- args.map(_.split(",", 3)))
        table.put(new Put(Bytes.toBytes(row)).addColumn(Bytes.toBytes("cf"), Bytes.toBytes("a"), timestamp.toLong, Bytes.toBytes(value)))
      table.close()
      println(s"table test: ${args.length} cells put")
    } finally connection.close()
  }
}
