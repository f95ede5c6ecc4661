#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AndroidX AARs' classes on the class path,
# makes R with Debian's aapt, writes Robolectric's test config and builds the native stand-in.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-res" "$T/native" "$T/test-config/com/android/tools"
res=(-S "$B/src/main/res")
pkgs=com.pushwoosh:com.karumi.dexter:com.google.android.material
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$T/classes"
    # Android 10's framework-res has no android:lStar (API 31): an own attribute keeps its R name.
    [ -f "$dir/res/values/values.xml" ] && sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$dir/res/values/values.xml"
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
assets=()
[ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/dialer.ap_" --extra-packages "$pkgs"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/dialer.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.elvalio.mobiledialer.dialer
PROPS
if [ -f "$B/stubs/native/audio-interface.c" ]; then
  jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$T/native/libaudio-interface.so" "$B/stubs/native/audio-interface.c"
fi
# TLS key of the web service stand-in; the app's JVM trusts it through javax.net.ssl.trustStore.
hosts=$(awk '$1=="127.0.0.1"{for(i=2;i<=NF;i++) if($i!="localhost") printf ",dns:%s",$i}' "$B/stubs/hosts")
[ -f "$T/standin.p12" ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -keystore "$T/standin.p12" \
  -storetype PKCS12 -storepass changeit -dname CN=standin -validity 3650 -ext "SAN=ip:127.0.0.1$hosts" 2>/dev/null
