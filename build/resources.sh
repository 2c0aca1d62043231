#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (their classes onto the class path, test-only ones into
# test-classes) and makes R and the resource table with Debian's aapt, for com.mellelor.pos and for
# the packages app and com.mellelor.pos.lib, which the code also imports R from.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

aars() { tr ':' '\n' < "$1" | grep '\.aar$' | sort -u || true; }

unpack() { # aar, classes folder
    local dir=$work/$(basename "$1" .aar)
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    echo "$dir"
}

# Debian's aapt reads an older resource syntax: rewrite a copy of each library's res/.
fix_res() {
    find "$1" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$1" -path '*/values*/*.xml' -exec perl -0pi -e '
        s{<id name=}{<item type="id" name=}g;
        s{(<attr name="android:[^"]*")\s+format="[^"]*"}{$1}g;
        s{<attr\s+format="[^"]*"\s+(name="android:[^"]*")}{<attr $1}g;
        while (s{<dimen name="([^"]+)">([0-9.]+%)</dimen>}{<item name="$1" type="fraction">$2</item>}) {
            my $n = $1; s{\@dimen/$n\b}{\@fraction/$n}g;
        }' {} +
    find "$1" -path '*/layout*/*.xml' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
}

res_args=()
packages=app:com.mellelor.pos.lib
for aar in $(aars "$target/aars.txt"); do
    dir=$(unpack "$aar" "$target/classes")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        fix_res "$dir/res"
        res_args+=(-S "$dir/res")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
for aar in $(comm -13 <(aars "$target/aars.txt") <(aars "$target/test-aars.txt")); do
    unpack "$aar" "$target/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -J "$gen" -F "$target/resources.ap_" \
    -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$packages"
