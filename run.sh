#!/usr/bin/env bash
# Starts one job as spark-submit does in client mode:
#   ./run.sh [-Dkey=value ...] <main class> [args ...]
# The classpath is target/classes plus the Maven dependencies (resolved once into
# target/classpath.txt). MASTER sets spark.master (default local[2]); a job that sets its
# master in code keeps its own. Leading -D settings and JAVA_OPTS go to the JVM.
set -e
ROOT=$(cd "$(dirname "$0")" && pwd)
CP_FILE="$ROOT/target/classpath.txt"
if [ ! -s "$CP_FILE" ]; then
  (cd "$ROOT" && mvn -q -B dependency:build-classpath -Dmdep.outputFile="$CP_FILE" >&2)
fi
[ -d "$ROOT/target/classes" ] || (cd "$ROOT" && mvn -q -B compile >&2)
# Hive SQL goes through a Hive 2.3.9 metastore client loaded apart from the main classpath, with
# an embedded Derby metastore in the working directory.
HIVE_CP="$ROOT/target/hive-classpath.txt"
if [ ! -s "$HIVE_CP" ]; then
  (cd "$ROOT/stubs/hive" && mvn -q -B dependency:build-classpath -Dmdep.outputFile="$HIVE_CP" >&2)
fi
HIVE=(-Dspark.sql.hive.metastore.version=2.3 -Dspark.sql.hive.metastore.jars="$(cat "$HIVE_CP")"
  -Dspark.sql.hive.metastore.sharedPrefixes=java.sql,javax.sql,org.apache.derby
  -Dspark.hadoop.datanucleus.schema.autoCreateAll=true -Dspark.hadoop.hive.metastore.schema.verification=false)

OPENS=$(sed -n 's:.*<java17.opens>\(.*\)</java17.opens>.*:\1:p' "$ROOT/pom.xml")
PROPS=()
while [ $# -gt 0 ] && [[ "$1" == -D* ]]; do PROPS+=("$1"); shift; done
# HBase 1.x cells are not Serializable, so HbaseTest's take(10) needs Kryo unless told otherwise.
[ "$1" != com.lorvimex.spark.demo.database.HbaseTest ] ||
  PROPS=(-Dspark.serializer=org.apache.spark.serializer.KryoSerializer "${PROPS[@]}")
[ $# -gt 0 ] || { echo "Usage: $0 [-Dkey=value ...] <main class> [args ...]" >&2; exit 1; }

export SPARK_LOCAL_IP=127.0.0.1
exec java $OPENS $JAVA_OPTS -Dspark.master="${MASTER:-local[2]}" "${HIVE[@]}" "${PROPS[@]}" \
  -cp "$ROOT/target/classes:$(cat "$CP_FILE")" "$@"
