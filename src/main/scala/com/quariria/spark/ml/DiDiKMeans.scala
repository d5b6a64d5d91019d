/*
 * Clusters dense numeric rows with Spark MLlib k-means. main parses the command line into Params
 * and hands them to run. run reads rows either from a text file, split by a regex, or from a Hive
 * SQL query. It drops the first column and the last delNum columns, and can divide each column by
 * its maximum before training through preduceTrainModel. It then labels every source row with its
 * cluster index, prints per-cluster counts and centers through printResult, and writes the
 * labelled rows to the output path.
 */
package com.quariria.spark.ml

import scopt.OptionParser
import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.mllib.clustering.{KMeansModel, KMeans}
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.linalg.Vector
import org.apache.spark.mllib.stat.MultivariateStatisticalSummary
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.DataFrame

/**
 * K-means 聚类算法
 *
 **/
class DiDiKMeans {

}

object DiDiKMeans {

  /**
   * Divides each component by the matching component of max, e.g. max [4,10] and row [2,5] give
   * [0.5,0.5]; the loop length comes from max, so row needs at least that many entries.
   */
  def transformScalarVector(max: Vector, row: Vector): Vector = {
    val rowTmp: Array[Double] = Array.fill(max.size)(0)
    for (i <- 0 until max.size) {
      rowTmp(i) = row(i) / max(i);
    }
    return Vectors.dense(rowTmp);
  }

  /**
   * Inverse of transformScalarVector: multiplies component-wise, e.g. max [4,10] and center
   * [0.5,0.5] give [2,5], so scaled cluster centers can be shown in original units.
   */
  def reverseScalarVector(max: Vector, row: Vector): Vector = {
    val rowTmp: Array[Double] = Array.fill(max.size)(0)
    for (i <- 0 until max.size) {
      rowTmp(i) = row(i) * max(i);
    }
    return Vectors.dense(rowTmp);
  }

  /**
   * 打印并返回矩阵的统计值(行列数,最大值,最小值,均值,方差)
   */
  def processMatrixSummary(Matri: RDD[Vector]): MultivariateStatisticalSummary = {
    // Compute column summary statistics.
    val summary: MultivariateStatisticalSummary = org.apache.spark.mllib.stat.Statistics.colStats(Matri)
    // The row count and column count come from colStats; max.size is the vector length of the
    // matrix.
    printf("***Matrix Information  %d * %d \n", summary.count, summary.max.size)
    println(" *Max" + summary.max)
    println(" *Min" + summary.min)
    println(" *Mean" + summary.mean)
    println(" *Variance" + summary.variance)
    println("*********")
    summary
  }

  /**
   * Names accepted by --initMode; Enumeration.withName rejects any other string.
   */
  object InitializationMode extends Enumeration {
    type InitializationMode = Value
    val Random, Parallel = Value
  }

  import com.quariria.spark.ml.DiDiKMeans.InitializationMode._

  /**
   * k defaults to -1, but the parser marks k as required, so a parsed Params always carries a
   * user-supplied k; output is required as well.
   */
  case class Params(
                     input: String = null,
                     output: String = null,
                     split: String = "\\s+",
                     sql: String = null,
                     delNum: Int = 0,
                     k: Int = -1,
                     numIterations: Int = 15,
                     scalar: Boolean = false,
                     initializationMode: InitializationMode = Parallel)

  def main(args: Array[String]) {
    val defaultParams = Params()
    val parser = new OptionParser[Params]("DiDi_KMeans") {
      head("DiDi_KMeans : an k-means app for dense data.")
      opt[Int]('k', "k")
        .required()
        .text(s"number of clusters, required")
        .action((x, c) => c.copy(k = x))
      opt[Int]("numIterations")
        .text(s"number of iterations, default; ${defaultParams.numIterations}")
        .action((x, c) => c.copy(numIterations = x))
      opt[String]("initMode")
        .text(s"initialization mode (${InitializationMode.values.mkString(",")}), " +
        s"default: ${defaultParams.initializationMode}")
        .action((x, c) => c.copy(initializationMode = InitializationMode.withName(x)))
      opt[String]("split")
        .text(s"split  for example:, is : default is , : ${defaultParams.split}")
        .action((x, c) => c.copy(split = x))
      opt[String]("sql")
        .text(s"sql  for example:, is : default is   : ${defaultParams.sql}")
        .action((x, c) => c.copy(sql = x))
      opt[Int]("delNum")
        .text(s"delete last column for SQL(year,month,day)  for example: 3 default is  : ${defaultParams.delNum}")
        .action((x, c) => c.copy(delNum = x))
      opt[Boolean]("scalar")
        .text(s"scalar (true,false) make varibale  between 0 and 1:, default is :: ${defaultParams.scalar}")
        .action((x, c) => c.copy(scalar = x))
      opt[String]("input")
        .text("input paths to dataSet")
        .action((x, c) => c.copy(input = x))
      opt[String]("output")
        .text("out paths to dataSet")
        .required()
        .action((x, c) => c.copy(output = x))
    }

    // parse yields None on missing or malformed options, and the process then exits with status 1
    // without starting Spark.
    parser.parse(args, defaultParams).map { params =>
      run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }

  def run(params: Params) {
    println(s"DiDi_KMeans with $params")
    val conf = new SparkConf().setAppName(s"DiDi_KMeans with")
    val sc = new SparkContext(conf)

    Logger.getRootLogger.setLevel(Level.WARN)
    var sampleMriStr : RDD[Array[String]] = null;
    val SPLIT = params.split;
    var colNum = 0 ;
    val scalarFlag = params.scalar
    val debugFlag = false

    if( params.sql == null) {
      // Reads with a minimum of one partition and discards empty lines and any line containing
      // "(1)".
      val examplesStr = sc.textFile(params.input,1).filter(_.length > 0).filter(!_.contains("(1)"))
      println(s"--- original first row is  ${examplesStr.first}   ---")
      //解析后的矩阵
      sampleMriStr = examplesStr.map(_.split(SPLIT)).cache()
      // With six fields and delNum 2, colNum is 4, so slice(1,4) keeps fields 1 to 3: the first
      // column and the last delNum columns are excluded.
      colNum = examplesStr.first.split(SPLIT).length - params.delNum
    } else {
      val hiveContext = new HiveContext(sc)

      val dataSql:DataFrame  = hiveContext.sql(params.sql)
      println(s"--- original first row is  ${dataSql.first.mkString("[",",","]")}   ---")
      // Each Hive Row becomes an array of strings, so both input paths feed the same slicing and
      // parsing below.
      sampleMriStr = dataSql.rdd.map(_.toSeq.map(t=>t.toString).toArray).cache()

      colNum = dataSql.first.length - params.delNum   //去掉末尾 delNum 列
    }

    println(s"delete col num ${params.delNum} martrix first row is  ${sampleMriStr.first.slice(1,colNum).mkString("[",",","]")}   ---")
    // A row that fails to parse is printed and rethrown, which fails the whole job rather than
    // skipping the row.
    var oriMatri: RDD[Vector] = sampleMriStr.map {
      row =>{
        try{
          //掐头去尾
          Vectors.dense(row.slice(1, colNum).map(_.trim.toDouble))
        }catch{
          case ex:Exception =>{
            println("wrong line is " + row.mkString(","))
            throw new RuntimeException(ex)
          }
        }
      }

    }
    println(s"martrix first row is  ${oriMatri.first}  ---")
    if (debugFlag) {
      oriMatri.foreach(println)
    }

    //标准化 之前的统计属性
    val summary: MultivariateStatisticalSummary = processMatrixSummary(oriMatri)
    // These maxima come from the unscaled matrix, and both prediction scaling and center reversal
    // reuse them.
    val max = summary.max
    if (scalarFlag) {
      oriMatri = oriMatri.map(row => {
        transformScalarVector(max, row)
      })
    }
    //标准化 之后的统计属性
    if (scalarFlag) {
      println("[标量后的统计值]")
      processMatrixSummary(oriMatri)
    }

    val model = preduceTrainModel(params, oriMatri)

    //聚类结果打个标签

    val result = sampleMriStr.map { line =>
      // Rows are re-parsed from the cached strings so each prediction stays attached to its full
      // original line.
      val lineVec = Vectors.dense(line.slice(1, colNum).map(_.toDouble))
      var prediction = 0
      if (scalarFlag) {
        prediction = model.predict(transformScalarVector(max, lineVec))
      } else {
        prediction = model.predict(lineVec)
      }
      // The cluster index is appended as the last string field, so result.map(_.last) below reads
      // the label.
      line :+ prediction.toString //为了兼容 textFile 生成的MriStr ,这里添加到末尾，否则 应该在0的位置添加
    }
    //出结果
    //6.1 保留模型的统计结果

    val predictResultKeyMap = result.map(_.last).countByValue()
    printResult(model, oriMatri, summary, predictResultKeyMap,false)
    if (scalarFlag) {
      println("标量化后,还原 原始矩阵中心点输出结果为:")
      // The second report is printed only when scaling is on, and it multiplies each center back
      // by the column maxima.
      printResult(model, oriMatri, summary, predictResultKeyMap,true)
    }

    //输出结果, 用逗号隔开
    result.map(_.mkString(",")).saveAsTextFile(params.output)

    sc.stop()
  }

  /**
   * 打印model 跟预测结果有关的中心点和簇内密度, scalarFlag 为 true 时中心点还原为原始尺度
   */
  def printResult(model: KMeansModel, oriMatri: RDD[Vector], summary: MultivariateStatisticalSummary, predictResultKeyMap: scala.collection.Map[String, Long], scalarFlag: Boolean) {
    // The cost is computed on the matrix the model was trained on, so with scaling it is in scaled
    // units.
    val cost = model.computeCost(oriMatri)
    println("")

    // The squared-error total and its per-row average are printed only in the unscaled report.
    if (!scalarFlag) {
      //只有在没有标量的情况下才能计算,因为有了标量就不是加1了
      printf("每个点与所属聚类中心点的 欧式距离之和 (Within SetSum of Squared Errors) = %f 平均值为 is %f/ %d = %f \n", cost, cost, summary.count, cost / summary.count);

    }

    var i = 0
    model.clusterCenters.foreach {
      center =>
        // i tracks the center's position, which is the index predict returns; a cluster that
        // received no rows shows 0.
        val num = predictResultKeyMap.getOrElse(i.toString, 0L)
        // The share is out of all matrix rows, e.g. 30 of 200 rows gives 15.00000%.
        val pencent = num.toDouble / summary.count * 100
        if (scalarFlag) {
          printf(s"聚类:%2d  %-5d %4.5f%%   %s \n", (i), num, pencent, reverseScalarVector(summary.max, center))
        } else {
          printf(s"聚类:%2d  %-5d %4.5f%%   %s \n", (i), num, pencent, center)
        }
        i = i + 1
    }
    println("")


  }

  /**
   * 针对原始数据或者标量数据进行训练
   */
  def preduceTrainModel(params: Params, oriMatri: RDD[Vector]) = {
    // Maps the app's enum onto MLlib's initialization-mode names; run then trains with k and the
    // iteration cap from params.
    val initMode = params.initializationMode match {
      case Random => KMeans.RANDOM
      case Parallel => KMeans.K_MEANS_PARALLEL
    }
    new KMeans()
      .setInitializationMode(initMode)
      .setK(params.k)
      .setMaxIterations(params.numIterations)
      .run(oriMatri)
  }
}
