#!/usr/bin/env bash
# Run by Maven at generate-sources: build.sh <target dir> <java home>.
# Unpacks the AARs (classes into the class output directories), makes R and the resources apk
# with aapt, and builds the native engine with gcc.
set -euo pipefail
target=$1 jdk=$2
res=(-S src/main/res) packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    dir=${aar%.aar}
    classes=$target/classes
    [[ $aar == */test/* ]] && classes=$target/test-classes
    rm -rf "$dir" && mkdir -p "$dir" "$classes"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p "$target/generated-sources/r" "$target/native"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_"
gcc -shared -fPIC -O2 -Wall -I src/main/cpp -I "$jdk/include" -I "$jdk/include/linux" \
    src/main/cpp/*.c stubs/*.c -lm -lpthread -o "$target/native/libFrequencyDomainExample.so"
