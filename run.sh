#!/bin/bash
# Builds the MIDlet and the stand-ins, starts the stand-in news server (stubs.NewsServer) on
# 127.0.0.1:8080 and the MIDlet in MicroEmulator's window (240x320); stops the server on exit.
# Record stores live in target/home, the server's data in target/newsdata (a copy of stubs/data
# plus what the server writes). ./run.sh --fresh deletes both first: a first start of the phone.
set -e
cd "$(dirname "$0")"
if [ "$1" = "--fresh" ]; then
	rm -rf target/home target/newsdata
	shift
fi
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
mkdir -p target/home target/newsdata
cp -r stubs/data/. target/newsdata/
java -cp "$CP" stubs.NewsServer 8080 target/newsdata > target/newsserver.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
java -Duser.home="$PWD/target/home" -Dsms.log="$PWD/target/sms.log" -cp "$CP" org.microemu.app.Main \
	--resizableDevice 240 320 --impl stubs.SmsNetwork com.mimeno.MimeNo --propertiesjad src/main/resources/MimeNo.jad "$@"
