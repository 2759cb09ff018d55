#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that copy-dependencies left in target/aars,
# puts their classes on the class path (target/classes, target/test-classes), runs Debian's aapt
# over the app's and the AARs' resources, compiles the R classes and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r

unpack() { # $1: folder of copied AARs, $2: where their classes go
    for aar in "$1"/*/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$T/aar/$name
        [ -e "$dir/.done" ] && continue
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # resource fix-ups that aapt v1 needs (ANDROID-BUILD.md)
            rm -rf "$dir"/res/*-v3?
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' \
                -e 's/\(<attr name="android:[A-Za-z]*"\) format="[a-z|]*"/\1/g' \
                -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null
        done
        touch "$dir/.done"
    done
}
unpack $T/aars/main $T/classes
unpack $T/aars/test $T/test-classes

APK=$T/resources.ap_
inputs=$(find src/main/res src/main/assets src/main/AndroidManifest.xml pom.xml -newer $APK 2>/dev/null | head -1 || true)
if [ ! -e $APK ] || [ -n "$inputs" ]; then
    res_args=(-S src/main/res)
    packages=com.just.agentweb:chuangyuan.ycj.videolibrary
    for dir in $T/aar/*/; do
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$pkg" ] && packages="$packages:$pkg"
    done
    rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
        -A src/main/assets -I $FRAMEWORK -J $T/generated-sources/r \
        --extra-packages "$packages" -F $APK
    find $T/generated-sources/r -name R.java > $T/r-sources.txt
    javac -nowarn -encoding UTF-8 -d $T/classes @$T/r-sources.txt
    # R ids are inlined: the app's classes are compiled again
    rm -rf $T/classes/app $T/classes/com/appyet $T/classes/q $T/classes/com/flipboard $T/maven-status
fi

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$(pwd)/$APK
android_custom_package=com.academia.psc.learning.app
EOF
