/*
 * Spark job that reads a comma-separated transaction file, keeps finished incoming trades, and
 * writes out the share of each merchant's revenue that comes from its ten highest-grossing items.
 * Amounts are summed per (merchant, item), then grouped per merchant for the top-ten sum, and
 * joined with each merchant's overall total.
 */
import org.apache.spark.{ SparkConf, SparkContext }

object CalScore {

  def main(args: Array[String]): Unit = {
    var path = "/user/cdh/score"
    // A non-null first argument replaces the default output path.
    if (args.length > 0 && args(0) != null) path = args(0)
    run(path);
  }

  def run(path: String): Unit = {

    val conf = new SparkConf().setAppName("LogisticRegression")
    val sc = new SparkContext(conf)

    val jiesuan = sc.textFile("hdfs://namenode.example:8020/user/cdh/jiesuan_6.txt");

    //第一行是列名称，要去掉
    val ss = jiesuan.first();

    //每一行用逗号分开，共有23列
    //第7列是交易状态，只要成功的交易
    //第21列是买卖类型（借、贷），只要in
    //第8列是商家ID，
    //第11列是商品ID
    //第16列是金额
    val data = jiesuan.filter(s => s != ss).map(s => s.split(",", -1)).filter(s => s.length == 23)
      .filter(s => s(6) == "TRADE_FINISHED" || s(6) == "TRADE_SUCCESS")
      .filter(s => s(20) == "in")
      .map(s => (s(7), s(10), s(15).toLong))

    //计算每个商家的每个商品的总交易额
    //(商家，商品，金额)=>((商家，商品)，金额)=>((商家，商品)，总金额)
    val data1 = data.map(s => ((s._1, s._2), s._3))
    val data2 = data1.reduceByKey(_ + _)

    //按商家升序、金额降序排列
    //((商家1，商品1)， 金额1),((商家1，商品2)， 金额2),((商家2，商品1)， 金额3),((商家2，商品2)， 金额4)
    //在金额2大于金额1、金额4大于金额3时会变成：
    //((商家1，商品2)， 金额2),((商家1，商品1)， 金额1),((商家2，商品2)， 金额4),((商家2，商品1)， 金额3)
    val data3 = data2.sortBy(a => (a._1._1, -a._2))

    //取每个商家金额最高的前10项并求和
    //((商家，商品)，金额)=>(商家，金额)=>(商家，前10项金额之和)
    val data4 = data3.map(s => (s._1._1, s._2)) //表示把第一个元素设置为key,把第二个元素设置为value
    val data5 = data4.groupByKey().map { s =>
      {
        val shop_id = s._1;
        // Sorting ascending and then reversing gives totals in descending order, and indices below
        // 10 keep the top ten: 12 items keep 10, while 3 items keep all 3. The reduce never sees
        // an empty list, because groupByKey only yields keys that have values.
        val bank = s._2.toList.sorted.reverse.zipWithIndex.filter(t => t._2 < 10).map(t => t._1).reduce(_ + _)
        (shop_id, bank)
      }
    }

    //计算每个商家的总销售额
    val total = data.map(s => (s._1, s._3))
    // Summed from the filtered rows, so this total covers every item, not only the top ten.
    val total_sum = total.reduceByKey(_ + _)

    //前10项销售额除以总销售额，得到分数
    data5.join(total_sum).map(s => (s._1, s._2._1 / s._2._2.toDouble)).saveAsTextFile(path);

  }
}
