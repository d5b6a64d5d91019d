// Event sender, not project code: stands in for a Flume agent's Avro sink, with the real Flume
// client library (flume-ng-sdk 1.6.0). Each line of standard input goes to <host> <port> as one
// event whose body is the line in UTF-8. The receiver must be listening first:
//   ./run.sh scala.tools.nsc.MainGenericRunner -nc -usejavacp stubs/FlumeSender.scala localhost 33333 < records.txt
import java.nio.charset.StandardCharsets

import org.apache.flume.api.RpcClientFactory
import org.apache.flume.event.EventBuilder

import scala.io.Source

object FlumeSender {
  def main(args: Array[String]): Unit = {
    val client = RpcClientFactory.getDefaultInstance(args(0), args(1).toInt)
    try {
      var sent = 0
      for (line <- Source.stdin.getLines()) {
        client.append(EventBuilder.withBody(line, StandardCharsets.UTF_8))
        sent += 1
      }
      println(s"$sent events sent")
    } finally client.close()
  }
}
