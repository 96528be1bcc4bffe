#!/usr/bin/env bash
# Runs the example against the stand-ins in stubs/: ./example.sh <program> <numbers> <text> <subject>
set -e
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
prop() { sed -n "s/^$1=//p" src/main/resources/smsutil.properties; }
port=$(prop host | cut -d: -f2)
java -cp "$cp" com.solvazo.smsutil.stubs.SmsGateway "$port" "$(prop username)" "$(prop password)" 600 &
trap "kill $!" EXIT
until (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; do sleep 0.2; done
java -cp "$cp" com.solvazo.smsutil.example.SendExample "$@"
java -cp "$cp" org.h2.tools.Shell -url "jdbc:h2:./target/$(prop db_sid);MODE=Oracle" \
	-user "$(prop db_username)" -password "$(prop db_password)" -sql "SELECT * FROM WTB_SMS_DETAILS"
