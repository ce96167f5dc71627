# Stand-in for the environment of a player's Windows machine, for programs started from this shell
# (and the processes they start, which inherit it). Source it, do not run it:
#     source stubs/env.sh
# Sets JAVA_HOME (Temurin 25), PATH (stubs/bin first, for the powershell.exe stand-in, then
# $JAVA_HOME/bin), ALSOFT_DRIVERS=null (no sound device), and JAVA_TOOL_OPTIONS so every JVM
# resolves host names through stubs/hosts (all to 127.0.0.1) and trusts only the GIF service
# stand-in's self-signed certificate (stubs/target/tls/truststore.p12; made here by
# stubs.GifService --make-tls if missing, the same files GifService makes and uses at start).
# Note: with these JAVA_TOOL_OPTIONS no other host resolves and no public CA is trusted, so run
# online Maven builds in a shell without them (or `unset JAVA_TOOL_OPTIONS` first).

UUO_STUBS_DIR=$(cd "$(dirname -- "${BASH_SOURCE[0]:-$0}")" && pwd)
export UUO_STUBS_DIR

for _uuo_jdk in /usr/lib/jvm/temurin-25-jdk-amd64 /usr/lib/jvm/temurin-25-jdk-arm64; do
    if [ -x "$_uuo_jdk/bin/java" ]; then JAVA_HOME=$_uuo_jdk; export JAVA_HOME; break; fi
done
unset _uuo_jdk
if [ -z "${JAVA_HOME:-}" ] || [ ! -x "$JAVA_HOME/bin/java" ]; then
    echo "env.sh: no Temurin 25 JDK found under /usr/lib/jvm" >&2
fi

case ":$PATH:" in
    ":$UUO_STUBS_DIR/bin:$JAVA_HOME/bin:"*) ;;
    *) PATH=$UUO_STUBS_DIR/bin:$JAVA_HOME/bin:$PATH ;;
esac
export PATH

ALSOFT_DRIVERS=null
export ALSOFT_DRIVERS

UUO_TLS_DIR=$UUO_STUBS_DIR/target/tls
export UUO_TLS_DIR
if [ ! -f "$UUO_TLS_DIR/truststore.p12" ] || [ ! -f "$UUO_TLS_DIR/keystore.p12" ]; then
    # Single-file source launch of the GIF service stand-in; it only runs keytool here.
    env -u JAVA_TOOL_OPTIONS "$JAVA_HOME/bin/java" -Duuo.stubs.dir="$UUO_STUBS_DIR" \
        "$UUO_STUBS_DIR/src/main/java/stubs/GifService.java" --make-tls --tls-dir "$UUO_TLS_DIR" >&2 \
        || echo "env.sh: could not make the TLS files in $UUO_TLS_DIR" >&2
fi

case $UUO_STUBS_DIR in
    *[[:space:]]*) echo "env.sh: $UUO_STUBS_DIR contains spaces; JAVA_TOOL_OPTIONS will not work" >&2 ;;
esac
JAVA_TOOL_OPTIONS="-Djdk.net.hosts.file=$UUO_STUBS_DIR/hosts -Djavax.net.ssl.trustStore=$UUO_TLS_DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
export JAVA_TOOL_OPTIONS
