/*
 * Shows basic Scala features. The body of object Basic1 runs top to bottom when the object is
 * first initialised, which happens before main starts. It prints the loop ranges, an array and
 * pairs of indices, and it writes a text file. Only after that does main print "test12", which it
 * gets from printOne.
 */
package com.quariria.spark.basic

/**
  * Scala是一个多范式的编程语言。
  * 一方面，Scala是一个面向对象的语言，面向对象的概念都可以在Scala中找到包括类、对象、继承、特质、类型。
  * 另一方面，Scala也是一个函数式语言，函数式语言的特点有：函数是头等值和不可变的数据结构。然而，这么直白地来描述，是比较难以理解的，
  * 通过实例来描述会更易于理解，和函数式结构类似，我们在中学学到的函数，例如 y = 2x + 1， 当x=1或者2时，很容易可以得到y的值。也就是说，
  * 你给 x 1的值，函数就能算出y的值来。
  *
  * Scala相对于Java而言最重要的改进在于它对于表达式的使用这一点上，Java的语句(statement)和表达式(expression)之间界限清晰，而Scala通过"一切皆为表达式"这一原则抹杀了它们之间的差别。
  * 写Java函数的时候，有两个重要的元素很容易和各种语句混为一谈，那就是返回值和返回类型。
  */
class Basic1 {

}

object Basic1 {

  def printOne(test: String): String = {
    // The literal prefix is joined to the argument, so the input "12" gives "test12".
    return "test" + test
  }

  def main(agrs: Array[String]): Unit = {
    val test: String = "12"
    println(printOne(test))
  }

  /**
    * 2
    * noFuction 的类型是：Int => String，返回值的类型能够被自动推断出来。
    */
  def noFuction = { one: Int => (one * 2).toString }

  /**
   * Each underscore stands for its own parameter, so add(2, 3) gives 5.
   */
  val add: (Int, Int) => Int = _ + _

  for (i <- 0 until 10) println(i) // 不包括右边界 [left, right)
  for (i <- 0 to 10) println(i) // 包括右边界 [left, right]
  for (i <- 1 to 10 if i % 2 == 0) println(i) // 守卫式for循环

  val p = new Persion
  p.name = "test"
  println(p.name + p.gender)

  val aTest = Array.fill(5)(3)
  println(aTest.mkString(","))

  /**
   * The nested generators give 4 × 3 = 12 pairs, and j changes fastest: (0,0), (0,1), (0,2), (1,0)
   * and so on.
   */
  val contribs = for (i <- 0 until 4; j <- 0 until 3) yield (i, j)
  contribs.foreach(x => printf("%d %d \n", x._1, x._2))

  import tools.nsc.io._

  // This runs while the object is being initialised. The path is relative to the working
  // directory.
  File("test.txt").writeAll("hello world")
}
