#!/usr/bin/env bash
# Host launcher, not project code: a real HDFS for CalScore, whose input is fixed in its code at
# hdfs://namenode.example:8020 (namenode.example must point at loopback, see .ci/run). Hadoop
# 2.6.5's own MiniDFSCluster (one NameNode, one DataNode on 127.0.0.1:8020), resolved by
# stubs/hdfs/pom.xml apart from the main classpath; files go in with Hadoop's FsShell.
#   stubs/hdfs.sh start|stop
#   stubs/hdfs.sh put <local file> <hdfs path>     e.g. put jiesuan.csv /user/cdh/jiesuan_6.txt
set -e
. "$(dirname "$0")/lib.sh"
DIR="$ROOT/target/hdfs"
CP_FILE="$ROOT/target/hdfs-classpath.txt"

stop() {
  [ -f "$DIR/hdfs.pid" ] && kill "$(cat "$DIR/hdfs.pid")" 2>/dev/null || true
  rm -f "$DIR/hdfs.pid"
}

start() {
  [ -s "$CP_FILE" ] || (cd "$ROOT/stubs/hdfs" && mvn -q -B dependency:build-classpath -Dmdep.outputFile="$CP_FILE" >&2)
  rm -rf "$DIR/data"; mkdir -p "$DIR/conf"
  cat > "$DIR/conf/core-site.xml" <<XML
<configuration><property><name>fs.defaultFS</name><value>hdfs://namenode.example:8020</value></property></configuration>
XML
  cat > "$DIR/conf/hdfs-site.xml" <<XML
<configuration><property><name>dfs.replication</name><value>1</value></property></configuration>
XML
  java $OPENS -Dtest.build.data="$DIR/data" -cp "$(cat "$CP_FILE")" org.apache.hadoop.test.MiniDFSClusterManager \
    -format -nnport 8020 -datanodes 1 > "$DIR/hdfs.log" 2>&1 &
  echo $! > "$DIR/hdfs.pid"
  wait_for "Started MiniDFSCluster" "$DIR/hdfs.log"
}

put() {
  fs() { java $OPENS -cp "$DIR/conf:$(cat "$CP_FILE")" org.apache.hadoop.fs.FsShell "$@" >>"$DIR/fsshell.log" 2>&1; }
  fs -mkdir -p "$(dirname "$2")"
  fs -put -f "$1" "$2"
}

case "$1" in
  start) mkdir -p "$DIR"; stop; start ;;
  stop) stop ;;
  put) put "$2" "$3" ;;
  *) echo "Usage: $0 start|stop|put <local file> <hdfs path>" >&2; exit 1 ;;
esac
