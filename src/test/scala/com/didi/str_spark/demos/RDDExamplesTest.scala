/*
 * Runs each RDDExamples demo in this JVM and checks what it prints, by capturing Console output
 * into one shared buffer. captured resets the buffer, runs the body under Console.withOut and
 * splits the text into lines. words then parses one printed pair into a set of words. Calls to
 * captured lock the companion object, since every test reads and writes the same buffer.
 * pageVisitExample reads two files from a fixed local folder, so the test writes them first.
 */
package com.didi.str_spark.demos

import java.io.{ByteArrayOutputStream, File}

import com.quariria.spark.JobRunner
import org.junit.Assert._
import org.junit.Test

object RDDExamplesTest {
  // The shared context starts on the first use of RDDExamples; as that happens inside
  // Console.withOut, Spark's threads, and so the tasks' println, inherit this stream.
  val out = new ByteArrayOutputStream()

  /**
   * The lock keeps two bodies from mixing their output in the one buffer, and reset drops whatever
   * the previous call left there.
   */
  def captured(body: => Any): Seq[String] = synchronized {
    out.reset()
    Console.withOut(out)(body)
    out.toString("UTF-8").split("\n").toSeq
  }

  /** The set of words of the line that starts with prefix, e.g. "(3,dog-cat-owl)". */
  def words(lines: Seq[String], prefix: String): Set[String] =
    // Example: with prefix "(3," the line "(3,dog-cat-owl)" loses the prefix and its closing
    // parenthesis. It is then split on dashes, commas, spaces and parentheses, giving dog, cat and
    // owl. get throws if no line starts with prefix.
    lines.find(_.startsWith(prefix)).get.drop(prefix.length).dropRight(1).split("[-, ()]+").filter(_.nonEmpty).toSet
}

class RDDExamplesTest {
  import RDDExamplesTest._

  @Test def mainAndEveryExampleRun(): Unit = {
    val main = captured(RDDExamples.main(Array()))
    assertEquals(Set("dog", "cat", "owl"), words(main, "(3,"))
    assertEquals(Set("antu", "gnun"), words(main, "(4,"))
    assertTrue(Seq("(show2,3)", "(show3,3)", "(show2,(3,30))", "(show3,(10,45))", "((show2,s2),(20,2))", "((show1,s1),(40,4))").forall(main.contains))

    val mapValues = captured(RDDExamples.mapValuesTest())
    assertTrue(mapValues.contains("(a,Map(a1 -> 1, a2 -> 2))") || mapValues.contains("(a,Map(a2 -> 2, a1 -> 1))"))
    assertTrue(mapValues.contains("(2014-09-02,Map(true -> ArrayBuffer(Vector((1,2), (2,1)), Vector((1,2)))))"))
    assertEquals(10, captured(RDDExamples.flatMapTest()).count(_.matches("\\(\\w+,\\d\\)")))
    assertEquals(Set("(s1,(1,10))", "(s1,(1,100))"), captured(RDDExamples.joinTest()).toSet)
    val reduce = captured(RDDExamples.reduceTest())
    assertTrue(reduce.containsSlice(Seq("sum of 1 to 100: 5050", "sum2: 5050", "sum3: 30, sum4:3")))
    assertEquals("17.0", reduce.last)
    val grouped = captured(RDDExamples.groupByKeyTest())
    assertEquals(Set("CompactBuffer", "dog", "cat", "owl"), words(grouped, "(3,"))
    assertEquals(Seq("11", "sum: 2.0001E8", "0.1"), captured(RDDExamples.randomFilterTest()).take(3))
    val complex = captured(RDDExamples.genComplexRDD_test())
    assertEquals(Seq("4", "16"), complex.take(2))
    assertTrue(complex.containsSlice(Seq("((56,2),28,15)", "((56,2),0.5357142857142857)")))
    assertEquals(Seq("6", "6", "6", "7", "7"), captured(RDDExamples.broadcast_test()))
    assertTrue(captured(RDDExamples.accumulatorVariableTest()).endsWith(Seq("AccumulatorVariable1: 36", "AccumulatorVariable2: 36")))
    assertEquals(Set("(1,(3,3,7,15))", "(2,(2,4,7,15))", "(3,(1,3,7,15))", "(5,(1,5,7,15))"),
      captured(RDDExamples.rowAndImprPercent()).filter(_.startsWith("(")).toSet)

    val data = new File("/Users/demo-user/Documents/data/spark_data")
    JobRunner.write(data, "visits.txt", "u1,p1\nu2,p2\nu3,p1\n")
    JobRunner.write(data, "pages.txt", "p1,news\np2,mail\n")
    // Everything from ", joined: " onward is cut off each line before the comparison.
    assertEquals(Seq("len: 3", "u1, (news,p1)", "u2, (mail,p2)", "u3, (news,p1)", "joined RDD using Broadcast", "(u1,news,p1)", "(u2,mail,p2)", "(u3,news,p1)"),
      captured(RDDExamples.pageVisitExample()).map(_.split(", joined: ")(0)))

    assertEquals((11 to 20).map(i => s"($i,2)"), captured(RDDExamples.multipleBroadcast()))
  }

  @Test def reduceSeqByKeySumsTheValuesOfEachKey(): Unit = {
    var sums: Map[Any, Int] = null
    // The call runs inside captured to take the shared lock and keep its output out of the
    // console, and the result leaves through the var.
    captured(sums = RDDExamples.reduceSeqByKey(Seq((1, 2), (3, 4), (3, 6))).toMap)
    assertEquals(Map(1 -> 2, 3 -> 10), sums)
    // A single key gives a one-entry map, and an empty Seq gives an empty result.
    assertEquals(Map("b1" -> 1), RDDExamples.reduceSeqByKey(Seq(("b1", 1))))
    assertTrue(RDDExamples.reduceSeqByKey(Seq.empty[(Int, Int)]).isEmpty)
  }
}
