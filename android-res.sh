#!/usr/bin/env bash
# Does what Android's build would, with Debian's aapt: unpacks the androidx aars that Maven
# copied (classes into the class folders, resources for aapt), builds the resource table
# and the libraries' R classes, and points Robolectric at the table.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/classes $t/r $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
pkgs=()
for aar in $t/test-aars/*.aar; do
    unzip -qo "$aar" classes.jar -d $t/aar && unzip -qo $t/aar/classes.jar -d $t/test-classes
done
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name=…> in some values.xml; <item type="id"> is the same resource
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        # androidx.viewpager.R is kept in the sources
        [ "$pkg" = androidx.viewpager ] || pkgs+=("$pkg")
    fi
done
# the app's own R (net.ixlatia.readine.rss) is kept in the sources: this run writes Capacitor's in its place
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_ \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > $t/test-classes/com/android/tools/test_config.properties
