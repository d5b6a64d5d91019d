/*
 * Small standalone demonstrations of Spark RDD operations, each building tiny in-memory or
 * text-file RDDs and printing what the operations produce. All methods share the one SparkContext
 * held in the object's fields, which is created when the object is first accessed.
 * multipleBroadcast stops that context, so it has to run last among any methods called in the same
 * JVM. main currently invokes only reduceByKeyTest, and reduceSeqByKey is a pure helper used by
 * mapValuesTest.
 */
package com.didi.str_spark.demos

import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable.ArrayBuffer

/**
  * 学习spark的常用RDD API， 该object / class 下面的所有函数包含了RDD常用API的代码。 特别适用于初学者查询对应API的用法。
  */
object RDDExamples {

  /**
   * No master URL is set here, so it must come from spark-submit or the Spark configuration, or
   * creating the context fails.
   */
  val conf = new SparkConf().setAppName("typical RDD API examples")
  val sc = new SparkContext(conf)

  /**
    * groupBy/mapValues
    */
  def mapValuesTest():Unit = {

    // groupBy keys each record on its Char, so the three 'a' records form one group and the 'b'
    // record another.
    var rdd = sc.parallelize(List(('a', ("a1",1)), ('a', ("a2",1)), ('a', ("a2",1)), ('b', ("b1",1))))
    val rdd1 = rdd.groupBy(t => t._1)

    // foreach(println) runs inside tasks, so on a cluster the lines appear in executor logs, in no
    // fixed order.
    rdd1.foreach(println)
    /**
      * 输出结果：
      * (b,CompactBuffer((b,(b1,1))))
      * (a,CompactBuffer((a,(a1,1)), (a,(a2,1)), (a,(a2,1))))
      **/

    /**
      * rdd.mapValues() 首先是一个map操作，即会遍历每一条记录，而这里每一条记录的value是一个seq： seq[(Char,(String,Int))] ;
      * 然后，对于这个seq进行map操作(而不是flatMap)。比如下面的例子将seq => seq.map(_._2)。
      * 最后是使用返回的新(k,v)对中的value作为新的value。
      */
    val rdd3 = rdd1.mapValues(seq => seq.map(_._2))

    // For 'a' the new value holds ("a1",1), ("a2",1) and ("a2",1), because the key copy inside
    // each record is dropped.
    rdd3.foreach(println)

    /**
      * 继续对rdd3进行mapValue操作，观察运行结果
      */
    val rdd4 = rdd3.mapValues(seq => reduceSeqByKey(seq))
    // reduceSeqByKey sums the Ints per String, so under 'a' the value for "a2" becomes 1 + 1 = 2.
    rdd4.foreach(println)
    /**
      * 输出结果： 实际上在这个例子中，对a这个key来说，最终的value是一个Map，其中有2个元素（("a1",1)和("a2",2)）。
      *           但是不确定("a1",1)和("a2",2)返回的先后顺序。
      *
      * (b,Map(b1 -> 1))
      * (a,Map(a2 -> 2, a1 -> 1))
      */

    var list = List[(String, Seq[(Int, Seq[(Int, Int)])])]()
    // :+= builds a new immutable List and reassigns the var, so the second entry ends up after the
    // first.
    list :+= ("2014-09-01", scala.collection.mutable.Seq((10, Seq((100, 1), (110, 2), (120, 1))), (20, Seq((100, 1), (110, 1)))))
    list :+= ("2014-09-02", scala.collection.mutable.Seq((10, Seq((100, 1), (110, 2), (120, 1))), (20, Seq((100, 1), (110, 1)))))

    println(list)
    val rdd5 = sc.parallelize(list)
    rdd5.mapValues( x => {  // x 是一个 Seq[(Int, Seq[(Int,Int)])]
      // Trace for one key: (10, Seq((100,1),(110,2),(120,1))) groups by count into
      // Seq((1,2),(2,1)), and (20, ...) gives Seq((1,2)). Both are tagged true, so the outer
      // groupBy yields one true group holding both count sequences.
      x.map { case (_, vv) => (true, vv.groupBy(_._2).mapValues(_.size).toSeq) } // 遍历 value，统计每个值出现的次数
        .groupBy(_._1) // 自定义Key
        .mapValues(_.map(_._2))
    }
    ).foreach(println)

  }

  def flatMapTest():Unit = {
    println("\nflatMapTest")
    val originRdd = sc.parallelize(List("dog", "cat", "owl", "gnun", "antu"))
    println("len of originRdd: " + originRdd.count())
    // Every word emits two pairs, so "dog" gives (dog,3) and (dog,4); the returned ArrayBuffer is
    // flattened into the RDD.
    val newRdd = originRdd.flatMap( x => {
      var array = ArrayBuffer[(String, Int)]()
      array += ((x, x.length), (x, x.length + 1))
      array
    })
    println("len of newRdd: " + newRdd.count()) // 5 * 2 = 10
    newRdd.foreach(println)
  }

  def joinTest():Unit = {
    val a = sc.parallelize(List(("s1", 1), ("s3", 100)))
    val b = sc.parallelize(List(("s1", 10), ("s1", 100), ("s2", 20)))
    // Inner join keeps only keys present on both sides. s1 pairs its one left value with both
    // right values, giving (s1,(1,10)) and (s1,(1,100)), while s3 and s2 are dropped.
    val c = a.join(b)
    c.foreach(println)
  }

  // 测试：fold、reduce、map、sum
  def reduceTest():Unit = {
    // 数字累加
    val a = sc.parallelize(1 to 100)
    // The function must be associative and commutative, because partitions are reduced separately
    // and then merged.
    val sum = a.reduce(_+_) // 5050
    println("sum of 1 to 100: " + sum)

    // fold 先局部再整体
    val sum2 = a.fold(0)(_+_)
    // fold applies its zero once per partition and once more when merging, so a non-neutral zero
    // such as 1 would add (partitions + 1) to the total.
    println(s"sum2: ${sum2}") // 5050

    // 针对(key, value)累加
    var list = new ArrayBuffer[(Int, Int)]() // (10,1) (20, 2)
    list.append((10, 1))
    list.append((20, 2))
    val aa = sc.parallelize(list)
    // Each component is summed separately from the zero (0,0): 10 + 20 = 30 and 1 + 2 = 3.
    val (sum3, sum4) = aa.fold(0, 0)((x, y) => {
      (x._1 + y._1, x._2 + y._2)
    })
    println(s"sum3: $sum3, sum4:$sum4") //30 3

    val b = sc.parallelize(List("dog", "dog", "owl", "gnun", "antu"))
    // Partition results are merged as tasks finish, so the order of the concatenated words is not
    // fixed.
    val c = b.reduce(_ + _)
    println(c)
    val d = b.map(s => (s.length, s))
    // sum returns a Double: 3+3+3+4+4 = 17.0.
    val cnt = d.map(_._1).sum()//sum求和
    println(cnt)
  }

  // reduceByKey 测试
  def reduceByKeyTest():Unit = {
    val a = sc.parallelize(List("dog", "cat", "owl", "gnun", "antu"))
    val b = a.map(x => (x.length, x))
    // Keys are word lengths 3 and 4. Because the function puts y before x, the order of words
    // inside each joined string depends on combine order.
    b.reduceByKey( (x,y) => y + "-" + x).foreach(println)

    //一般情况下，原始RDD和reduce之后的RDD的函数签名以及返回值类型是一样的。也就是说reduce函数里的两个参数以及返回值的类型都是一样的。
    val rdd1 = sc.parallelize(List(("show2", 1), ("show2", 2), ("show3", 3)))
    // Gives (show2,3) and (show3,3).
    rdd1.reduceByKey(_ + _)
      .foreach(println)
    val rdd2 = sc.parallelize(List(("show2", (1, 10)), ("show2", (2, 20)), ("show3", (3, 30)), ("show3", (7, 15))))
    // Pairs are added component-wise, so show2 gives (3,30) and show3 gives (10,45).
    rdd2.reduceByKey((x, y) => {
      (x._1 + y._1, x._2 + y._2)
    }).foreach(println)

    val rdd3 = sc.parallelize(List((("show1", "s1"), (10, 1)), (("show2", "s2"), (20, 2)), (("show1", "s1"), (30, 3)))) // key 可以定义为tuple类型
    // ("show1","s1") combines into (40,4), while ("show2","s2") stays (20,2).
    rdd3.reduceByKey((x, y) => {
      (x._1 + y._1, x._2 + y._2)
    }).foreach(println)
  }

  def groupByKeyTest():Unit = {
    val a = sc.parallelize(List("dog", "cat", "owl", "gnun", "antu"))
    // Unlike reduceByKey, every value is shuffled without combining first: 3 gets dog, cat, owl
    // and 4 gets gnun, antu.
    val b = a.map(x => (x.length, x)).groupByKey()
    b.foreach(println)
  }

  // 测试：按比例随机采样, 当rdd的size太大时，可以按一定的比例抽取一部分数据
  def randomFilterTest():Unit = {

    var a = 10;
    a += 1
    println(a)

    var list = ArrayBuffer[(Int, Int)]()
    for (i <- 1 to 20000) {
      list.append((i, i))
    }
    val rdd = sc.parallelize(list)
    println("sum: " + rdd.map(_._2).sum())

    val cntExpected = 2000 // 原来是20000个元素，期望随机采样2000个
    // toFloat avoids integer division, which would give 0. Here 2000 / 20000 = 0.1.
    val samplingRatio = cntExpected.toFloat / rdd.count() // cntExpected / cntTotal
    println(samplingRatio)
    // Sampling without replacement returns about 10% of rows, not exactly 2000. Dividing each kept
    // value by 0.1 makes the printed sum an estimate of the full sum 200010000.
    val rddSampled = rdd.sample(false, samplingRatio).mapValues(_ / samplingRatio)
    println("sum: " + rddSampled.map(_._2).sum())

    // 除法舍取的小数位的概率随机化
    val rdd2 = sc.parallelize(List((1, 1.2), (2, 1.6), (3, 3.5), (4, 2.7),(5,0.4),(6,0.3)))
    val rdd3 = rdd2.map( x => {
      // This is the fractional part. A value rounds up with probability equal to it, so 1.6
      // becomes 2 with chance 0.6 and 1 otherwise, keeping the expected value unchanged.
      val ratio: Double = x._2 - x._2.toInt
      if(ratio > scala.util.Random.nextDouble())
        (x._1, (x._2 + 1).toInt)
      else
        (x._1, x._2.toInt)
    }).cache()
    // cache keeps the first computed random roundings. Without it, the filter below would
    // recompute with fresh random draws and could disagree with this printout.
    rdd3.foreach(println)
    // Only 0.4 and 0.3 can round down to 0 and be removed here.
    rdd3.filter(x => x._2 > 0)
      .foreach(println)
  }

  /**
    * 生成和处理复杂的数据结构
    * scala里面的可变map：scala.collection.mutable.Map 不是 scala.collection.Map
    */
  def genComplexRDD_test():Unit = {
    val rdd = sc.parallelize(List(1,2,3,4))
    println(rdd.count())
    // The input Int is ignored, so each of the 4 elements emits the same 4 records, 16 in total.
    val processedRdd = rdd.flatMap(x => { // Int => ((Int, Int), (dim, (size1, size2)))
      var key2Attr2Videos: scala.collection.mutable.Map[(Int, Int), scala.collection.mutable.Map[String, scala.collection.mutable.Set[Int]]] = scala.collection.mutable.Map()
      var key2Attr2Pods  : scala.collection.mutable.Map[(Int, Int), scala.collection.mutable.Map[String, scala.collection.mutable.Set[Int]]] = scala.collection.mutable.Map()

      key2Attr2Videos((77, 1)) = scala.collection.mutable.Map[String, scala.collection.mutable.Set[Int]]()
      key2Attr2Videos((77, 1)) += ("dim1" -> scala.collection.mutable.Set(1))
      key2Attr2Videos((77, 1)) += ("dim2" -> scala.collection.mutable.Set(1, 2))
      key2Attr2Videos((56, 2)) = scala.collection.mutable.Map[String, scala.collection.mutable.Set[Int]]()
      key2Attr2Videos((56, 2)) += ("dim1" -> scala.collection.mutable.Set(1, 2, 3))
      key2Attr2Videos((56, 2)) += ("dim2" -> scala.collection.mutable.Set(1, 2, 3, 4))

      key2Attr2Pods((77, 1)) = scala.collection.mutable.Map[String, scala.collection.mutable.Set[Int]]()
      key2Attr2Pods((77, 1)) += ("dim1" -> scala.collection.mutable.Set(1, 2, 3, 4))
      key2Attr2Pods((77, 1)) += ("dim2" -> scala.collection.mutable.Set(2, 4, 5))
      key2Attr2Pods((56, 2)) = scala.collection.mutable.Map[String, scala.collection.mutable.Set[Int]]()
      key2Attr2Pods((56, 2)) += ("dim1" -> scala.collection.mutable.Set(1, 2))
      key2Attr2Pods((56, 2)) += ("dim2" -> scala.collection.mutable.Set(1))
      var result = ArrayBuffer[((Int, Int), (String, (Int, Int)))]()
      for ((key, value) <- key2Attr2Videos) {
        var value2 = key2Attr2Pods(key)
        for ((dim, set) <- value) {
          // Each record pairs a dimension's video-set size with the pod-set size under the same
          // key and dim, e.g. (77,1) dim2 gives (2,3).
          result.append((key, (dim, (set.size, value2(dim).size))))
        }
      }
      result
    })
    // Each collect runs the whole job again, since processedRdd is not cached.
    println(processedRdd.collect().size)
    processedRdd.collect().map(x => println("key: " + x._1 + ", dim: " + x._2._1 + ", size1: " + x._2._2._1 + ", size2: " + x._2._2._2))

    // Per input element, (77,1) sums 1+2 = 3 and (56,2) sums 3+4 = 7. Across 4 elements that is 12
    // and 28.
    val key2TotalCount = processedRdd.map(x => (x._1, x._2._2._1)).reduceByKey(_ + _)
    key2TotalCount.collect().map(x => println(x._1, x._2))

    val seriesModelRdd = sc.parallelize(List(((56,2),15),((77,2),10)))

    // (77,2) does not equal (77,1), so only (56,2) matches, giving ((56,2),(28,15)).
    val joinedRdd = key2TotalCount.join(seriesModelRdd)
    joinedRdd.collect().map(x => println(x._1, x._2._1, x._2._2))
    // Multiplying by 1.0 forces Double division: 15 / 28 ≈ 0.536.
    val ratioRdd = joinedRdd.map( x => (x._1,  x._2._2 * 1.0 / x._2._1))
    ratioRdd.collect().map(x => println(x._1, x._2))

    // Only the 8 records keyed (56,2) find a ratio; the (77,1) records are dropped.
    val combinedRdd = processedRdd.join(ratioRdd)
    println("combinedRdd")
    combinedRdd.collect().map(x => println(x))

    // The key is dropped, leaving (dim, size1 scaled by the ratio, size2).
    val finalRdd = combinedRdd.map(x => (x._2._1._1, x._2._1._2._1 * x._2._2, x._2._1._2._2))
    finalRdd.collect().map(x => println(x))

  }

  def broadcast_test():Unit = {

    var broadcastData = sc.broadcast(Array(1,2,3))
    val a = sc.parallelize(List("dog", "cat", "owl", "gnun", "antu"))
    // The broadcast array has length 3, so "dog" maps to 6 and "gnun" to 7.
    a.map(_.length + broadcastData.value.length)
      .collect()
      .map(println(_))

  }

  def multipleBroadcast():Unit = {
    var list = ArrayBuffer[Int]()
    list.append(10)
    list.append(20)
    var map = scala.collection.mutable.Map[String, Int]()
    map += ("str1" -> 1)
    map += ("str2" -> 2)

    val blist = sc.broadcast(list)
    val bmap = sc.broadcast(map)

    // With blist.value(0) = 10 and "str2" -> 2, each i in 1..10 becomes (i + 10, 2), split over
    // two partitions.
    val observed = sc.parallelize(1 to 10, numSlices = 2)
      .map(i => (i + blist.value(0), bmap.value.getOrElse("str2", -1)))

    observed.collect().foreach(x => println(x._1, x._2))

    // After this the shared sc can no longer run jobs for any other method.
    sc.stop()

  }

  def accumulatorVariableTest():Unit = {
    val rdd = sc.parallelize(List(1, 3, 5, 7, 9, 11))
    var variable = 0
    // Tasks add to the accumulator, and the driver sees the merged total through value.
    val accumulatorVariable1 = sc.accumulator(0)  // 累加变量
    val accumulatorVariable2 = sc.accumulator(0)
    // foreach is an action, so the total becomes 1+3+5+7+9+11 = 36.
    rdd.foreach(ele=>accumulatorVariable1 += ele)  // 只有 action 可以使用累 加变量
    // map is lazy, so nothing is added until rddnew.foreach runs. Its elements are Unit, and
    // recomputing rddnew would add the values again.
    val rddnew = rdd.map(ele=>accumulatorVariable2 += ele)
    rddnew.foreach(println)
    println("AccumulatorVariable1: " + accumulatorVariable1.value)
    println("AccumulatorVariable2: " + accumulatorVariable2.value)
  }

  /**
    *  计算 行比（有展示的key条数 / 总key条数） 和 展示比（有点击的key条数 / 总key条数）
    */
  def rowAndImprPercent():Unit = {
    // Values give rowCnt 7 and imprCnt 1+1+1+2+2+3+5 = 15.
    val rdd = sc.parallelize(List(("k1", 1), ("k2", 1), ("k3", 1), ("k4", 2), ("k5", 2), ("k6", 3), ("k7", 5)))
    // 如果k重复，先做一次reduceByKey
    val valueRdd = rdd.map(_._2).cache()
    // 行比母数
    val rowCnt = valueRdd.count()
    println("rowCnt: " + rowCnt)
    // 展示比母数
    val imprCnt = valueRdd.reduce(_ + _)
    println("imprCnt: " + imprCnt)

    // 分子、分母一起求出，并行度高
    val sorted = valueRdd.map((_, 1)).reduceByKey(_ + _)
      .map(x => (x._1, (x._2, x._1 * x._2)))  // 分别代表行比、展示比的分子的值
      .sortByKey()
    // Per value: 1 gives (3,3), 2 gives (2,4), 3 gives (1,3), 5 gives (1,5). The counts sum to 7
    // and the products to 15, matching the denominators. foreach may still print the sorted
    // partitions out of order.
    sorted.mapValues(x => (x._1, x._2, rowCnt, imprCnt))
      .foreach(println)
  }

  /**
    *  （join优化）针对 “小数据”join“大数据” 的广播式join： 将小rdd通过collect().toMap转为字典进行广播 （类似于mapjoin）；
    *  再利用大rdd的map算子，匹配小rdd中的每一行 （但要注意 大rdd中可能会有key值在小rdd中没有匹配项）
    */
  def pageVisitExample():Unit = {

    // 访问日志文件, 数据格式：用户ID，网页地址
    val visitsFile = "file:///Users/demo-user/Documents/data/spark_data/visits.txt"
    // 网页 URL- 地址映射文件，数据格式：网页地址，网站名
    val pageNameFile = "file:///Users/demo-user/Documents/data/spark_data/pages.txt"

    // Each line must hold at least two comma-separated fields, or row(1) throws; any further
    // fields are ignored.
    val visits = sc.textFile(visitsFile)
      .map(_.split(","))
      .map(row => (row(0), row(1)))

    val pageNames = sc.textFile(pageNameFile)
      .map(_.split(","))
      .map(row => (row(0), row(1)))

    // 将小rdd通过`collect().toMap`转为字典（类似于mapjoin），再利用大rdd的map算子，匹配小rdd中的每一行
    val pageMap = pageNames.collect().toMap
    // pageMap is a plain Map captured in this closure, so it is serialized into every task; a
    // visit whose page address is absent from it makes Map.apply throw NoSuchElementException and
    // fails the job.
    val joined = visits.map(v => (v._1, (pageMap(v._2), v._2)))
    // toString prints the RDD's description and lineage, not its contents.
    println("len: " + joined.count() + ", joined: " + joined.toString)
    joined.collect().map(v => println(v._1 + ", " + v._2))

    // Broadcasting sends the map to each executor once instead of inside every task closure.
    val bc = sc.broadcast(pageMap)  // 广播“小数据”
    val joinedWithBc = visits.map(v => (v._1, (bc.value(v._2), v._2))) // 注意 v._2 未必在小数据中都存在
    println("joined RDD using Broadcast")
    joinedWithBc.collect().map(x => println(x._1, x._2._1, x._2._2))
  }

  def main(args: Array[String]): Unit = {
    reduceByKeyTest()

  }

  /**
    * 给定一个seq: Iterable[(T,Int)]，通过将key相同的部分进行reduce
    * 例如：给定一个(k, v) pair的列表：{(1,2),(3,4),(3,6)}，最终返回{(1,2),(3,10)}
    * @tparam T  这里的泛型T表示seq里面的key的类型
    */
  def reduceSeqByKey[T](seq: Iterable[(T,Int)]) = {
    // Keys of the returned Map have no defined order, and an empty input gives an empty Map.
    seq.groupBy(_._1) // 按照key(x._1)去group
      .mapValues(_.map(_._2).sum)
  }
}
