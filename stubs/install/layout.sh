#!/bin/bash
# Stand-in for the platform's installer: lays out an install under <root> for <platform>, written from this program's calls.
# The directory names are learned from the program: it runs -help and creates every directory under <root> that the
# program reports missing, until it reports none. Then it copies the import files into BINDIR/smartservers/, creates an
# empty ccm.config and a stand-in ccm.sh beside the enterprise directory, and prints BINDIR as the last line of stdout.
# target/classes is on the class path too, so the script also works in the test phase, before the jar is built.
set -euo pipefail

if [ $# -ne 2 ] || [ -z "$1" ] || [ -z "$2" ]; then
    echo "usage: $0 <root> <platform>" >&2
    exit 2
fi
REPO=$(cd "$(dirname "${BASH_SOURCE[0]}")/../.." && pwd)
mkdir -p "$1"
ROOT=$(cd "$1" && pwd)
PLATFORM=$2
MISSING_PREFIX='The directory '
MISSING_SUFFIX=' does not exist.'
BINDIR=

for round in 1 2 3 4 5 6 7 8; do
    set +e
    out=$(java -Dbobj.root.internal="$ROOT/" -Dbobj.root32.internal="$ROOT/" \
        -cp "$REPO/target/smartservers.jar:$REPO/target/classes:$REPO/target/lib/*" com.torvevia.smartservers.AddNode -help -platform "$PLATFORM" 2>&1)
    rc=$?
    set -e
    reported=0
    created=0
    while IFS= read -r line; do
        case "$line" in
            "$MISSING_PREFIX"*"$MISSING_SUFFIX") ;;
            *) continue ;;
        esac
        reported=1
        dir=${line#"$MISSING_PREFIX"}
        dir=${dir%"$MISSING_SUFFIX"}
        case "$dir" in
            "$ROOT"/*) ;;
            *) continue ;;
        esac
        mkdir -p "$dir"
        created=1
        dir=${dir%/}
        if [ "${dir##*/}" = "$PLATFORM" ]; then
            BINDIR=$dir/
        fi
    done <<< "$out"
    if [ $reported -eq 0 ]; then
        break
    fi
    if [ $created -eq 0 ]; then
        printf '%s\n' "$out" >&2
        echo "layout.sh: the program reports missing directories outside $ROOT/" >&2
        exit 1
    fi
done
if [ $reported -ne 0 ]; then
    printf '%s\n' "$out" >&2
    echo "layout.sh: the program still reports missing directories after $round rounds" >&2
    exit 1
fi
if [ $rc -ne 0 ]; then
    printf '%s\n' "$out" >&2
    echo "layout.sh: '-help -platform $PLATFORM' exited with $rc" >&2
    exit 1
fi

# Laid out by an earlier run: nothing was reported, so find the one directory named after the platform.
if [ -z "$BINDIR" ]; then
    found=$(find "$ROOT" -type d -name "$PLATFORM")
    if [ -z "$found" ] || [ "$(printf '%s\n' "$found" | wc -l)" -ne 1 ]; then
        echo "layout.sh: cannot tell BINDIR: directories named $PLATFORM under $ROOT: ${found:-none}" >&2
        exit 1
    fi
    BINDIR=$found/
fi
ENTERPRISEDIR=$(dirname "$BINDIR")
CCMDIR=$(dirname "$ENTERPRISEDIR")

mkdir -p "$BINDIR/smartservers"
cp -R "$REPO/stubs/install/smartservers/." "$BINDIR/smartservers/"
if [ ! -e "$CCMDIR/ccm.config" ]; then
    : > "$CCMDIR/ccm.config"
fi
{
    echo '#!/bin/bash'
    echo "# Stand-in for the platform's ccm.sh, written from this program's calls: -selectdb writes BINDIR/_boe_<name>.dbinfo."
    echo "BINDIR=$(printf '%q' "$BINDIR")"
    cat <<'EOF'
selectdb= name= connect=
while [ $# -gt 0 ]; do
    case "$1" in
        -selectdb) selectdb=1; shift ;;
        -name) name=${2-}; shift 2 || shift ;;
        -connect) connect=${2-}; shift 2 || shift ;;
        -dbdriver|-dbkey) shift 2 || shift ;;
        *) echo "ccm.sh: unknown argument $1" >&2; exit 1 ;;
    esac
done
if [ -z "$selectdb" ] || [ -z "$name" ] || [ -z "$connect" ]; then
    echo "usage: ccm.sh -selectdb -name N -dbdriver D -connect C -dbkey K" >&2
    exit 1
fi
printf '%s\n' "$connect" > "$BINDIR/_boe_$name.dbinfo"
EOF
} > "$CCMDIR/ccm.sh"
chmod +x "$CCMDIR/ccm.sh"

echo "$BINDIR"
