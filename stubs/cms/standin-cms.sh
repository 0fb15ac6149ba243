#!/bin/bash
# Stand-in for the platform's CMS launcher, written from this program's calls: starts standin.cms.Main
# with the given options. exec, so that stopping this process stops the CMS.
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/../.." && pwd)
# target/classes first: in the test phase the jar may still be the one of an earlier build.
CP="$ROOT/target/classes:$ROOT/target/smartservers.jar:$ROOT/target/lib/*"
exec java -cp "$CP" standin.cms.Main "$@"
