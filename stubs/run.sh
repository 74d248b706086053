#!/usr/bin/env bash
# Stand-in run: builds stubs/Launcher.java into a jar in a fresh folder, serves that folder with
# stubs/UpdateServer.java over https, with a certificate made here by keytool, and starts target/updater.jar
# against it, trusting that certificate.
# stubs/run.sh [HOME_FOLDER]; PORT (8765) and VERSION (the updater version offered, 1) may be set.
set -e
cd "$(dirname "$0")/.."
home=${1:-$(mktemp -d)}
port=${PORT:-8765}
folder=$(mktemp -d)
classes=$(mktemp -d)
keystore=$(mktemp -d)/server.p12
keytool -genkeypair -keystore "$keystore" -storepass changeit -keyalg RSA -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 -validity 2
javac -d "$classes" stubs/Launcher.java
jar --create --file "$folder/launcher.jar" --main-class Launcher --date=2026-01-01T00:00:00Z -C "$classes" .
java -Djavax.net.ssl.keyStore="$keystore" -Djavax.net.ssl.keyStorePassword=changeit stubs/UpdateServer.java "$port" "$folder" "${VERSION:-1}" target/updater.jar launcher.jar Launcher hello from stubs &
server=$!
trap 'kill $server' EXIT
until (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
echo "home: $home"
JAVA_TOOL_OPTIONS="-Duser.home=$home -Djavax.net.ssl.trustStore=$keystore -Djavax.net.ssl.trustStorePassword=changeit" JALVINOR_DOWNLOAD_LIST="127.0.0.1:$port/launcher_updater.php" java -jar target/updater.jar
