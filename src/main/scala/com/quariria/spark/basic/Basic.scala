/*
 * Runs small Scala language examples: a class offers addition and a greeting with a default name,
 * and the companion's main prints loop, collection, exception, mutable-map and array examples.
 */
package com.quariria.spark.basic

import scala.collection.mutable.{Map => MuMap}


class Basic{
  def add(a:Int,b:Int) = {a + b}

  //定义默认值
  def sayHello(name:String = "pig"){
    println("hello " + name)
  }
  def sayHello2(name:String = "pig"){

  }
}

object Basic{
  def main(args: Array[String]) {
    printf("test");

    val t = new Basic()

    t.sayHello("ss")
    myMethod(1,2,3)
    val x = 1
   // The guard leaves only 4 from the range 0 to 4.
   for( a <- 0 until 5 if a > 3)
     println(a)
    val list_fisrt = List(1, 2, 3, 4, 5)
    list_fisrt.foreach(println)
    for(x <- 1 to 5){
      // Row x prints one mark for each odd step, so the rows have 1, 1, 2, 2 and 3 marks.
      for(y <- 1 to x by 2)
        printf("x")
      printf("\n")
    }
    List(1,2,3,4).groupBy { x => x }
    List(1,2).sorted

    try{
      // Integer division by zero throws ArithmeticException, which the Exception case catches.
      1 /0
    }catch {
      case e1:Exception => println("error")
    } finally {
    }
    val mapAccu = MuMap[String,String]()
    for(x <- 0 until 10){
      mapAccu(x.toString) = "nihao" + x
    }
    for ((k, v) <- mapAccu)
      println(s"k :$k   v:$v")

    val test = Array.fill(5)(1)
    val test1 = Array(1,2,3,4,5)
    val test2 = Array(1,2,3,4,5)
    for( i <- 0 until test2.length){
      // Each slot is overwritten with the product of the matching elements, e.g. index 2 gives 9
      // and prints "test29".
      test(i) = test1(i)*test2(i)
      println("test"+i +test(i))
    }

  }

  def myMethod(a : Int*): Unit ={
    for ( e <- a)
      println(e)
  }

  val nums = Array("1", "2", "3")

  // This runs when the object is initialized, before main's body, and prints only "2".
  for (x <- nums if x == "2") printf("value is %s ", x)
}
