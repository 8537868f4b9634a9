#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs that the build copied to target/aars,
# puts their classes where javac and surefire see them, makes R and the resource package with
# Debian's aapt, tells Robolectric where they are, and builds the native library libtest.so.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME_DIR=${1:-${JAVA_HOME:-}}
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native $T/test-classes/com/android/tools

res_args=() packages=()
for aar in $T/aars/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      case $(basename "$dir") in
        test.*) unzip -qo "$dir/classes.jar" -d $T/test-classes -x 'META-INF/*' ;;
        *) unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*' ;;
      esac
    fi
  fi
  case $(basename "$dir") in test.*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=beauty.anime.girls.comic.wallpapers
PROPS

gcc -shared -fPIC -O2 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
  -o $T/native/libtest.so src/main/c/test.c
