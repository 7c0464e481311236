#!/bin/sh
# Makes the AARs that Maven copied usable without the Android build tools.
#
#   aars.sh unpack AARS CLASSES LIBS
#     puts the classes of each AAR in AARS (and the jars it bundles) into the class folder CLASSES,
#     and gathers into LIBS what the other steps need: the libraries' default strings, as a
#     resource folder for aapt (LIBS/res), and their R.txt files, each after a "package" line.
#
#   aars.sh r LIBS OUT PACKAGE [APP_R]
#     writes the R class of each library into OUT. A string takes the id that aapt gave it in the
#     app's R.java (APP_R), so library code finds its own text; every other resource name gets one
#     id for all these libraries in package PACKAGE, outside the app's 0x7f, so that view tags keyed
#     by these ids stay apart. The libraries' other resources are not packaged.
set -e
case $1 in
unpack)
  aars=$2; classes=$3; libs=$4
  mkdir -p "$classes" "$libs/res/values"
  work=$(mktemp -d)
  : > "$libs/R.txt"
  for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$work/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir" classes.jar R.txt AndroidManifest.xml 'libs/*.jar' res/values/values.xml 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -s "$dir/R.txt" ]; then
      echo "package $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)" >> "$libs/R.txt"
      cat "$dir/R.txt" >> "$libs/R.txt"
    fi
  done
  # Each <string> element, whole even where it spans lines; a name met again keeps its first text.
  # Tool attributes (ns1:ignore and the like) are dropped from the tag, placeholders get the xliff
  # prefix that the file declares, and formatted="false" lets aapt take strings with several
  # placeholders as they are.
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources xmlns:xliff="urn:oasis:names:tc:xliff:document:1.2">'
    cat "$work"/*/res/values/values.xml 2>/dev/null | awk '
      /<string name="/ {
        keep = 1; text = ""; match($0, /name="[^"]*"/); name = substr($0, RSTART, RLENGTH)
        tag = index($0, ">"); head = substr($0, 1, tag); gsub(/ [A-Za-z0-9_]+:[A-Za-z]+="[^"]*"/, "", head)
        $0 = head substr($0, tag + 1)
      }
      keep { gsub(/<[A-Za-z0-9_]+:g /, "<xliff:g "); gsub(/<\/[A-Za-z0-9_]+:g>/, "</xliff:g>"); text = text $0 "\n" }
      keep && /<\/string>/ {
        keep = 0
        if (!(name in seen)) { seen[name] = 1; sub(/<string /, "<string formatted=\"false\" ", text); printf "%s", text }
      }'
    echo '</resources>'
  } > "$libs/res/values/strings.xml"
  rm -rf "$work"
  ;;
r)
  libs=$2; out=$3; package=$4; app_r=${5:-/dev/null}
  mkdir -p "$out"
  awk -v out="$out" -v base=$((package << 24)) -v app="$app_r" '
    function flush(  f, t) {
      if (pkg == "") return
      system("mkdir -p " out "/" path)
      f = out "/" path "/R.java"
      print "package " pkg ";\n\npublic final class R {" > f
      for (t in body) print "  public static final class " t " {\n" body[t] "  }" > f
      print "}" > f
      close(f); split("", body); split("", old)
    }
    FILENAME == app {
      if ($0 ~ /class string/) strings = 1
      else if ($0 ~ /class /) strings = 0
      if (strings && match($0, /int [A-Za-z0-9_]+=0x[0-9a-f]+/)) {
        split(substr($0, RSTART + 4, RLENGTH - 4), kv, "=")
        id["string/" kv[1]] = kv[2]
      }
      next
    }
    $1 == "package" { flush(); pkg = $2; path = pkg; gsub(/\./, "/", path); next }
    $1 == "int" && $2 != "styleable" {
      key = $2 "/" $3
      if (!(key in id)) {
        if (!($2 in types)) types[$2] = ++ntypes
        id[key] = sprintf("0x%08x", base + types[$2] * 65536 + count[$2]++)
      }
      old[$4] = id[key]
      body[$2] = body[$2] "    public static int " $3 " = " id[key] ";\n"
      next
    }
    $1 == "int" { body["styleable"] = body["styleable"] "    public static int " $3 " = " $4 ";\n"; next }
    $1 == "int[]" {
      v = ""
      for (i = 5; i < NF; i++) { x = $i; sub(/,$/, "", x); v = v (v == "" ? "" : ", ") (x in old ? old[x] : x) }
      body["styleable"] = body["styleable"] "    public static int[] " $3 " = { " v " };\n"
    }
    END { flush() }' "$app_r" "$libs/R.txt"
  ;;
esac
