/*
 * Serves the lines of loc/word.txt over TCP. Each accepted client gets its own thread, which reads
 * the file from the start, echoes each line to the console and writes it to the socket. Once more
 * than 100000 lines have gone, it sleeps before each line. The helpers build one letter or the
 * whole file as a string.
 */
package com.lorvimex.spark.demo.mystrem

import java.util.Random

import scala.collection.mutable.ListBuffer
import java.io.{PrintWriter}
import java.net.ServerSocket
import scala.io.Source

 object LoggerSimulation {
   /**
    * Index 0 gives "A" and 25 gives "Z"; other values throw ArrayIndexOutOfBoundsException.
    */
   def generateContent(index: Int): String = {
     val charList = ListBuffer[Char]()
     for (i <- 65 to 90) charList += i.toChar
     val charArray = charList.toArray
     charArray(index).toString
   }
   def generateContent1(): String = {
     var build = new StringBuilder()
     val source = Source.fromFile("loc/word.txt")
     for(line <- source.getLines()){
        build.append("\n").append(line)

     }
     source.close()
    build.toString()
   }
   def index: Int = {
     val rdm = new Random
     rdm.nextInt(7)
   }
   def main(args: Array[String]) {
     if (args.length != 2) {
       System.err.println("Usage: <port> <millisecond>")
       System.exit(1)
     }
     val listener = new ServerSocket(args(0).toInt)
     while (true) {
       val socket = listener.accept()
       new Thread() {
         override def run = {
           println("Got client connected from: " + socket.getInetAddress)
           val out = new PrintWriter(socket.getOutputStream, true)
           var i = 0
           val source = Source.fromFile("loc/word.txt")
           for(line<-source.getLines()){
             // After the first 100000 lines, throttle each line by the given delay
             if(i>100000)
             Thread.sleep(args(1).toLong)
             i = i +1
             println(line)
           out.write(line + '\n')
           out.flush()

           }
           source.close()
           socket.close()
         }
       }.start()
     }
   }
}
