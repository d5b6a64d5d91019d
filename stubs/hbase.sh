#!/usr/bin/env bash
# Host launcher, not project code: a real standalone HBase 1.2 (master, region server and
# ZooKeeper on localhost:2181 in one JVM) from the project's own HBase jars, for HbaseTest.
# Data, logs and settings go to target/hbase/.
#   stubs/hbase.sh start|stop
set -e
. "$(dirname "$0")/lib.sh"
DIR="$ROOT/target/hbase"

hmaster() {
  java $OPENS -cp "$DIR/conf:$(cat "$ROOT/target/classpath.txt")" org.apache.hadoop.hbase.master.HMaster "$1"
}

start() {
  [ -s "$ROOT/target/classpath.txt" ] ||
    (cd "$ROOT" && mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2)
  rm -rf "$DIR/data"; mkdir -p "$DIR/conf"
  cat > "$DIR/conf/hbase-site.xml" <<XML
<configuration>
  <property><name>hbase.cluster.distributed</name><value>false</value></property>
  <property><name>hbase.rootdir</name><value>file://$DIR/data/root</value></property>
  <property><name>hbase.tmp.dir</name><value>$DIR/data/tmp</value></property>
  <property><name>hbase.zookeeper.property.dataDir</name><value>$DIR/data/zookeeper</value></property>
  <property><name>hbase.master.info.port</name><value>-1</value></property>
  <property><name>hbase.regionserver.info.port</name><value>-1</value></property>
</configuration>
XML
  printf 'log4j.rootLogger=INFO,file\nlog4j.appender.file=org.apache.log4j.FileAppender\nlog4j.appender.file.File=%s\nlog4j.appender.file.layout=org.apache.log4j.PatternLayout\nlog4j.appender.file.layout.ConversionPattern=%%d %%p %%c: %%m%%n\n' \
    "$DIR/hbase.log" > "$DIR/conf/log4j.properties"
  rm -f "$DIR/hbase.log"
  hmaster start > "$DIR/hbase.out" 2>&1 &
  echo $! > "$DIR/hbase.pid"
  wait_for "Master has completed initialization" "$DIR/hbase.log"
}

stop() {
  [ -f "$DIR/hbase.pid" ] || return 0
  local pid; pid=$(cat "$DIR/hbase.pid")
  hmaster stop > /dev/null 2>&1 || true
  for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
  kill "$pid" 2>/dev/null || true
  rm -f "$DIR/hbase.pid"
}

case "$1" in
  start) mkdir -p "$DIR"; stop; start ;;
  stop) stop ;;
  *) echo "Usage: $0 start|stop" >&2; exit 1 ;;
esac
