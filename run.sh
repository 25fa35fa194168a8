#!/bin/sh
# Starts DalneTro in the stand-in client, building first when mod/target is missing.
# Usage: ./run.sh [game directory]   (default: the working directory); commands are read from stdin.
set -e
root=$(cd "$(dirname "$0")" && pwd)
if [ ! -f "$root/mod/target/classpath.txt" ]; then
    (cd "$root" && mvn -B -q install -DskipTests \
        && mvn -B -q -pl mod dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt)
fi
exec java -cp "$root/mod/target/classes:$(cat "$root/mod/target/classpath.txt")" net.fabricmc.loader.launch.StandInLaunch "$@"
