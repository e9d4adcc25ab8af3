#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes on the class path, makes R and the resource APK with Debian's aapt, writes the
# config Robolectric reads, and builds the native engine stand-in (stubs/engine) with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  dest="$T/classes"
  case "$name" in androidx.test.*) dest="$T/test-classes" ;; esac
  if [[ ! -f $dir/.unpacked || $aar -nt $dir/.unpacked ]]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$name.aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -f $j ]] && (j=$(realpath "$j"); cd "$dest" && jar xf "$j")
    done
    rm -rf "$dest/META-INF/MANIFEST.MF"
    touch "$dir/.unpacked"
  fi
  if [[ -d $dir/res && -n $(ls -A "$dir/res") ]]; then
    # androidx twins of the support libraries define the same attributes in other formats: their R
    # classes are made from the support libraries' resources, which carry the same names.
    [[ $name == androidx.* ]] || res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -m -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$(realpath "$T/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=co.jalrizo.corelib
CONF
if ls stubs/engine/*.c >/dev/null 2>&1; then
  jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O1 -Wall -I"$jh/include" -I"$jh/include/linux" -o "$T/native/libengine.so" stubs/engine/*.c -lpthread
fi
