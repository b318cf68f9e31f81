#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, compiles every resource with Debian's aapt,
# writes the R classes of Capacitor and the libraries, and points Robolectric at the result.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res="-S src/main/res -S $cap/res"
packages=
for aar in $t/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $t/classes; fi
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id name="x"/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    $res -A $cap/assets -J $t/generated-sources/r -F $t/resources.ap_ \
    --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$cap/assets
android_resource_apk=$PWD/$t/resources.ap_
END
