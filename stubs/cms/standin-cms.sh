#!/bin/bash
# Stand-in for the platform's CMS launcher, written from this program's calls: starts standin.cms.Main
# with the given options. exec, so that stopping this process stops the CMS.
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/../.." && pwd)
if [ -f "$ROOT/target/smartservers.jar" ]; then
    CP="$ROOT/target/smartservers.jar:$ROOT/target/lib/*"
else
    CP="$ROOT/target/classes:$ROOT/target/lib/*"
fi
exec java -cp "$CP" standin.cms.Main "$@"
