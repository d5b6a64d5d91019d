import java.io.File

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

import scala.sys.process._

/** Needs the HDFS of stubs/hdfs.sh. */
class CalScoreTest {

  def row(shop: String, product: String, amount: Long, status: String = "TRADE_SUCCESS", direction: String = "in", columns: Int = 23): String =
    (0 until columns).map(i => s"c$i").updated(6, status).updated(7, shop).updated(10, product).updated(15, amount.toString)
      .updated(20, direction).mkString(",")

  @Test def scoresTheTopTenShareOfEachShopFromHdfs(): Unit = {
    val dir = JobRunner.tempDir()
    // S1 sells 12 products for 10..120: the top ten make 750 of 780. S2's closed, outgoing and
    // 22-column rows are left out; S3's row keeps its two empty last columns.
    val rows = (0 until 23).map(i => s"col$i").mkString(",") +:
      ((1 to 12).map(i => row("S1", s"p$i", i * 10, if (i % 2 == 1) "TRADE_FINISHED" else "TRADE_SUCCESS")) ++
        Seq(row("S2", "q1", 50), row("S2", "q2", 30), row("S2", "q3", 1000, status = "TRADE_CLOSED"),
          row("S2", "q4", 1000, direction = "out"), row("S2", "q5", 1000, columns = 22), row("S3", "r1", 40).replace(",c21,c22", ",,")))
    val csv = JobRunner.write(dir, "jiesuan.csv", rows.mkString("\n") + "\n")
    assertEquals(0, Seq(new File(JobRunner.root, "stubs/hdfs.sh").getPath, "put", csv.getPath, "/user/cdh/jiesuan_6.txt").!)

    val output = new File(dir, "score")
    val (code, _) = JobRunner.run(dir, 300, "CalScore", output.getPath)
    assertEquals(0, code)
    assertEquals(Set(s"(S1,${750 / 780.0})", "(S2,1.0)", "(S3,1.0)"), JobRunner.parts(output).toSet)
  }
}
