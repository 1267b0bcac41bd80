#!/usr/bin/env bash
# Puts the support AARs' classes on the class path and makes R and resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar/res
for aar in $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$t/test-classes
    [ -f "$t/aar/main/$name.aar" ] && dest=$t/classes
    rm -rf "$t/aar/x" && mkdir -p "$t/aar/x" && unzip -q -o "$aar" -d "$t/aar/x"
    for jar in $t/aar/x/classes.jar $t/aar/x/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    case "$name" in appcompat-v7-*) rm -rf $t/aar/res/appcompat && cp -r $t/aar/x/res $t/aar/res/appcompat ;; esac
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
    -M src/main/AndroidManifest.xml -S src/main/res -S $t/aar/res/appcompat \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/classes/resources.ap_
