#!/usr/bin/env bash
# Builds the library, compiles the example host and its plugin, packs the plugin into
# <shared-classes-folder>/PersonalDPPlugins/uppercase.jar and runs the host on the given text.
# Usage: example/run.sh [shared-classes-folder] [text]
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/example
shared=${1:-$out/shared}
text=${2:-hello plugin}
mvn -B -q package -DskipTests
rm -rf "$out/host" "$out/plugin"
javac --release 8 -d "$out/host" -cp target/classes example/host/*.java
javac --release 8 -d "$out/plugin" -cp "target/classes:$out/host" example/plugin/*.java
mkdir -p "$shared/PersonalDPPlugins"
jar cf "$shared/PersonalDPPlugins/uppercase.jar" -C "$out/plugin" . -C example/plugin META-INF
java -cp "target/classes:$out/host" example.host.Host "$shared" "$text"
