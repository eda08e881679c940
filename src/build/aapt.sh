#!/bin/bash
# Run by Maven: unpacks the AARs in target/aar, puts their classes in target/classes, and builds
# with Debian's aapt one apk from all res and assets, and R for every library package.
set -e
T=target; CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar/x $T/generated-sources/r; mkdir -p $T/aar/x $T/classes $T/generated-sources/r
S=(-S src/main/res -S $CAP/res); P=
for a in $T/aar/*.aar; do
  d=$T/aar/x/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $T/classes; fi; done
  if [ -d $d/res ]; then
    # aapt 1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
    find $d/res -path '*/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' \
      -e '/android:lStar/d' {} +
    S+=(-S $d/res); P+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" -A src/main/assets -A $CAP/assets \
  -F $T/app.apk -J $T/generated-sources/r --custom-package com.getcapacitor.android --extra-packages ${P#:}
