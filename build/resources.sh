#!/bin/bash
# Makes R.java and the resource apk with Debian's aapt: the app's res/ and each AAR's res/,
# linked against Debian's framework-res.apk. Puts each AAR's classes on the compile classpath.
set -e
aars=$1
target=$2
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/android/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}/
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        # aapt reads <id name=".."/> only as <item type="id" name=".."/>, takes no new format
        # for a framework attr and no @id/ before its @+id/.
        find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        find "$dir" -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "${dir}res" ] && [ -n "$(ls -A "${dir}res")" ]; then
        res+=(-S "${dir}res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/android/resources.ap_"
# android:lStar (API 31) is not in framework-res: core reads the library's own lStar instead.
sed -i 's/\(public static \(final \)\?int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \3;/' \
    "$target/generated-sources/r/androidx/core/R.java"
cat > "$target/android/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.raldetra.print
PROPS
