#!/usr/bin/env bash
# Host launcher, not project code: a Spark standalone cluster on this machine for LR_Pred and
# M_Inf, whose master URL (spark01/spark02.cluster.example:7077) is fixed in their code. A real
# Master and one Worker (2 cores, 2g) from the project's own Spark jars; the host names must
# point at loopback (see .ci/run). Logs and pids go to target/spark-cluster/.
#   stubs/spark-cluster.sh start|stop
set -e
. "$(dirname "$0")/lib.sh"
DIR="$ROOT/target/spark-cluster"
MASTER_URL=spark://spark01.cluster.example:7077

stop() {
  for p in worker master; do
    [ -f "$DIR/$p.pid" ] && kill "$(cat "$DIR/$p.pid")" 2>/dev/null || true
    rm -f "$DIR/$p.pid"
  done
}

start() {
  mkdir -p "$DIR/home/jars"
  "$ROOT/run.sh" org.apache.spark.deploy.master.Master --host spark01.cluster.example --port 7077 \
    --webui-port 8080 > "$DIR/master.log" 2>&1 &
  echo $! > "$DIR/master.pid"
  wait_for "New state: ALIVE" "$DIR/master.log"
  # Executors start from SPARK_HOME/jars plus SPARK_DIST_CLASSPATH and inherit JDK_JAVA_OPTIONS.
  SPARK_SCALA_VERSION=2.12 SPARK_HOME="$DIR/home" \
  SPARK_DIST_CLASSPATH="$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" \
  JDK_JAVA_OPTIONS="$OPENS" \
    "$ROOT/run.sh" org.apache.spark.deploy.worker.Worker --cores 2 --memory 2g --work-dir "$DIR/work" \
    --webui-port 8081 "$MASTER_URL" > "$DIR/worker.log" 2>&1 &
  echo $! > "$DIR/worker.pid"
  wait_for "Successfully registered with master" "$DIR/worker.log"
}

case "$1" in
  start) stop; start ;;
  stop) stop ;;
  *) echo "Usage: $0 start|stop" >&2; exit 1 ;;
esac
