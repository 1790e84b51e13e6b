#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes, their res/ and manifest package to aapt, which writes R.java and the
# resource apk that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/generated-sources/r"
res_args=()
pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 rejects <id name=.../> in values files.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
# The first commit holds some R classes' nested types as classes of their own (R$drawable and
# others under src/main/java): drop those nested types from the generated R.java.
python3 - <<'PY'
import glob, os, re
for own in glob.glob("src/main/java/**/R$*.java", recursive=True):
    pkg_dir, kind = os.path.dirname(own)[len("src/main/java/"):], os.path.basename(own)[2:-5]
    r = os.path.join("target/generated-sources/r", pkg_dir, "R.java")
    if os.path.exists(r):
        s = open(r).read()
        s = re.sub(r"\n    public static final class %s \{.*?\n    \}" % kind, "", s, flags=re.S)
        open(r, "w").write(s)
PY
