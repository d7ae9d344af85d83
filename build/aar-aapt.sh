#!/bin/sh
# Unpacks the support-library AARs that Maven resolved, puts their classes on the class path
# (target/classes for main AARs, target/test-classes for test ones) and runs aapt to write R.
# Args: BASEDIR AAR_FILES TEST_AAR_FILES AAR_DIR CLASSES TEST_CLASSES R_DIR RESOURCES_AP
set -e
BASEDIR=$1; AARS=$2; TEST_AARS=$3; AAR_DIR=$4; CLASSES=$5; TEST_CLASSES=$6; R_DIR=$7; AP=$8
JAR=${JAR:-jar}
unpack() { # zip destdir
  if command -v unzip >/dev/null 2>&1; then unzip -q -o "$1" -d "$2"; else (mkdir -p "$2" && cd "$2" && "$JAR" xf "$1"); fi
}
extract_all() { # aars-dir kind classes-dir
  [ -d "$1" ] || return 0
  find "$1" -name '*.aar' | sort | while read -r aar; do
    rel=${aar#$1/}; dest="$AAR_DIR/$2/${rel%.aar}"
    if [ ! -f "$dest/.unpacked" ] || [ ! -f "$3/.aar-$2-stamp" ]; then
      rm -rf "$dest"; mkdir -p "$dest"; unpack "$aar" "$dest"
      mkdir -p "$3"
      for j in "$dest/classes.jar" "$dest"/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$3"; done
      touch "$dest/.unpacked"
    fi
  done
  mkdir -p "$3"; rm -f "$3/META-INF/MANIFEST.MF"; touch "$3/.aar-$2-stamp"
}
extract_all "$AARS" main "$CLASSES"
extract_all "$TEST_AARS" test "$TEST_CLASSES"

RES_ARGS="-S $BASEDIR/src/main/res"
PKGS=""
for d in $(find "$AAR_DIR/main" -name .unpacked | sort); do
  a=$(dirname "$d")
  if [ -d "$a/res" ] && [ -n "$(ls -A "$a/res")" ]; then RES_ARGS="$RES_ARGS -S $a/res"; fi
  if [ -s "$a/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS="$PKGS${PKGS:+:}$p"
  fi
done
ASSETS=""
[ -d "$BASEDIR/src/main/assets" ] && ASSETS="-A $BASEDIR/src/main/assets"
rm -rf "$R_DIR.new"; mkdir -p "$R_DIR.new"
aapt package -f -m --auto-add-overlay --custom-package com.brilerix \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$R_DIR.new" -F "$AP" $RES_ARGS $ASSETS \
  ${PKGS:+--extra-packages $PKGS}
if [ -d "$R_DIR" ] && diff -r -q "$R_DIR" "$R_DIR.new" >/dev/null 2>&1; then
  rm -rf "$R_DIR.new"
else
  rm -rf "$R_DIR"; mv "$R_DIR.new" "$R_DIR"
fi
