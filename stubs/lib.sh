# Sourced by the host launchers in stubs/: the project root, the Java 17 flags that pom.xml
# lists, and a wait for a line in a log.
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
OPENS=$(sed -n 's:.*<java17.opens>\(.*\)</java17.opens>.*:\1:p' "$ROOT/pom.xml")

# wait_for <text> <log>: up to 300 seconds.
wait_for() {
  for _ in $(seq 300); do
    grep -q "$1" "$2" 2>/dev/null && return 0
    sleep 1
  done
  echo "'$1' not seen in $2" >&2
  return 1
}
