/*
 * Runs pattern-matching, formatted-printing, loop and file-writing examples at startup.
 */
package com.quariria.spark.basic

import java.io.FileWriter

import scala.collection.mutable.ArrayBuffer

class Basic5

object Basic5 extends App{
  //match是将值和java中的swith做比较，一个普遍的match：
  val test="2"
  var result = test match {
    case "1" => "one"
    case "2" => "two"
    case _ => "other"
  }

  //match也可以从上一个代码块得到值
  val test2=100
  // 100 passes the guard, giving "large"; 2 matches no case and would throw MatchError.
  result = test2 match {
    case 1=> "one"
    case n if(n>3)=> "large"
  }
  //匹配类型
  val test3=100.0
  def myMatch(obj:Any):Any = obj match {
    case x:Int => "int"
    case y:Double => "double"
    case _ => "onne"
  }
  // A Long matches neither type case, so the wildcard answers.
  println(myMatch(3L))
  //样例类匹配
  case class Book(name:String,price:Int)
  val macBook: Book = Book("xu",1)
  macBook match {
    case Book(name,price)=>{
      println("book")
    }
  }
  /** 格式化输出 */
  printf("%3.3f %3.3f %3d %3d \n", 1.1,1.1,1,1)
  var activeRuns = new ArrayBuffer[Int]() ++ (3 until 10)
  // Prints 3 with index 0 through 9 with 6.
  for ((run, i) <- activeRuns.zipWithIndex) {
    println(s"test $run : $i")
  }

  /**
   * Replaces any existing file in the working directory.
   */
  val f=new FileWriter("test1.txt")

  f.write("s")

  f.close

}
