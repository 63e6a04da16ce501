#!/usr/bin/env bash
# Builds the stand-in native media library (iMediaLib.c) with gcc into target/native/jni/, which
# the tests and the README's start command put on the classpath, so VMInterfaceClass finds it
# as /jni/<System.mapLibraryName("iMediaLib64")> (or "iMediaLib" on a 32-bit machine).
set -e
cd "$(dirname "$0")/../.."
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
name=libiMediaLib.so
case "$(uname -m)" in *64) name=libiMediaLib64.so ;; esac
mkdir -p target/native/jni
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o target/native/jni/$name stubs/iMediaLib/iMediaLib.c
