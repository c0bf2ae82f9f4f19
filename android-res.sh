#!/bin/sh
# Android glue for a plain-Maven build, called by exec-maven-plugin in generate-sources:
#   sh android-res.sh <basedir> <build dir>
# Expects the AARs copied by maven-dependency-plugin into <build>/aar/main and <build>/aar/test.
#  1. unpacks every AAR; its classes.jar and libs/*.jar are unzipped into target/classes (main scope)
#     or target/test-classes (test scope), where every later plugin (kotlinc, javac, surefire) finds them;
#  2. makes AAR res acceptable to aapt v1 (API 29 era): <id name=x/> -> <item type="id" name=x/>, and
#     supplies android:lStar (API 31) and android:localeConfig (API 33) through a one-attr framework patch package with its real id;
#  3. pins the ids of the checked-in R.java files through a generated public.xml;
#  4. runs aapt: resource apk for Robolectric + R.java for every library package (not for the app's own
#     packages, whose R.java is checked in).
set -eu
BASE=$1
T=$2
APP_PKG=it.selvitro.driver
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x            # unpacked AARs
A=$T/aapt             # aapt inputs/outputs
GEN=$T/generated-sources/aapt
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f $FRAMEWORK ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$X" "$A" "$GEN"
mkdir -p "$X" "$A/public/values" "$A/fwpatch/res/values" "$A/assets" "$GEN" "$T/classes" "$T/test-classes"

# 1. unpack AARs and their classes
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for f in "$T"/aar/$scope/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar)
    unzip -q -o "$f" -d "$X/$n"
    for j in "$X/$n/classes.jar" "$X/$n"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
  done
done

# 2. AAR res for aapt v1 (only values files are touched, on the unpacked copies)
RES_ARGS=""
PKGS=""
for d in "$X"/*; do
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS="$RES_ARGS -S $d/res"
  fi
  # an R class is needed for every library whose code has one (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case ":$PKGS:" in *":$p:"*) ;; *) PKGS="$PKGS:$p" ;; esac
  fi
done
PKGS=${PKGS#:}
cat > "$A/fwpatch/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
# framework attrs newer than API 29 that AAR res refer to, with their ids from android.R.attr
cat > "$A/fwpatch/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="localeConfig" format="reference"/>
  <public type="attr" name="localeConfig" id="0x0101065b"/>
</resources>
EOF
aapt package -f -x -M "$A/fwpatch/AndroidManifest.xml" -S "$A/fwpatch/res" -F "$A/fwpatch.apk"

# 3. public.xml from the checked-in R.java files (they stay the source of truth for the app's ids)
find "$BASE/src/main/java" -name R.java | sort | xargs awk '
  /static final class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
  /static (final )?int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/ && type != "styleable" {
    match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
    match($0, /0x[0-9a-fA-F]+/); id = substr($0, RSTART, RLENGTH)
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id }' \
  | { echo '<resources>'; cat; echo '</resources>'; } > "$A/public/values/public.xml"

# 4. aapt: app res first (higher priority), then the AARs' res as auto-added overlays
APP_RES=""
for r in "$BASE"/src/main/res "$BASE"/src/main/res-*; do [ -d "$r" ] && APP_RES="$APP_RES -S $r"; done
ASSETS=$A/assets; [ -d "$BASE/src/main/assets" ] && ASSETS=$BASE/src/main/assets
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$A/public" $APP_RES $RES_ARGS \
  -I "$FRAMEWORK" -I "$A/fwpatch.apk" \
  -A "$ASSETS" \
  --extra-packages "$PKGS" \
  -J "$GEN" -F "$A/resources.ap_" 2>&1 | grep -v -e 'ResourceType W' -e '^$' || true
[ -f "$A/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
# the app's own R classes are checked in: keep aapt's copy aside (for comparison), do not compile it
mkdir -p "$A/app-R"
for p in $APP_PKG it.selvitro.core; do
  f=$GEN/$(echo $p | tr . /)/R.java
  [ -f "$f" ] && mv "$f" "$A/app-R/$p.R.java"
done
echo "android-res.sh: $(echo "$PKGS" | tr ':' '\n' | wc -l) library R packages, resource apk $A/resources.ap_"
