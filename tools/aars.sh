#!/bin/sh
# Puts the classes of the AARs in $1 into the class folder $2 and writes the R classes that their
# code reads into $3. Each resource name gets one id for all of those libraries, in package $4
# (outside the app's 0x7f), so view tags keyed by these ids stay apart; the libraries' resources
# themselves are not packaged.
set -e
aars=$1; classes=$2; rsrc=$3; package=$4
mkdir -p "$classes" "$rsrc"
work=$(mktemp -d)
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  dir="$work/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir" classes.jar R.txt AndroidManifest.xml 'libs/*.jar' 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
done
for dir in "$work"/*/; do
  [ -s "$dir/R.txt" ] || continue
  echo "package $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  cat "$dir/R.txt"
done | awk -v out="$rsrc" -v base=$((package << 24)) '
function flush(  f, t) {
  if (pkg == "") return
  system("mkdir -p " out "/" path)
  f = out "/" path "/R.java"
  print "package " pkg ";\n\npublic final class R {" > f
  for (t in body) print "  public static final class " t " {\n" body[t] "  }" > f
  print "}" > f
  close(f); split("", body); split("", old)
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
END { flush() }'
rm -rf "$work"
