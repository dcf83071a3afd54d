#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that target/aars holds, links the app's and
# their resources with Debian's aapt into target/resources.ap_ (Robolectric reads it), and
# compiles the AARs' own R classes and code into target/classes. The app's R.java is its own.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar target/gen
mkdir -p target/classes target/gen target/aar
res=() packages=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ]; then
    # Newer syntax than aapt 1 reads, rewritten in the unpacked copies.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ -J target/gen --custom-package "${packages[0]}" --extra-packages "$extra"
javac -nowarn -d target/classes $(find target/gen -name '*.java')
