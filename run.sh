#!/usr/bin/env bash
# ./run.sh test   builds the app and runs all its tests
# ./run.sh start  starts the app: Splash in Robolectric, printing the screen it reaches
# Both install what is missing, start the local servers (backend/servers.sh) and stop them after.
set -euo pipefail
cd "$(dirname "$0")"

missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
command -v mvn >/dev/null || missing+=(maven)
command -v node >/dev/null || missing+=(nodejs npm)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y "${missing[@]}" </dev/null
fi

bash backend/servers.sh start
trap 'bash backend/servers.sh stop' EXIT

case "${1:-}" in
  test) mvn -B -Dstyle.color=never test ;;
  start) mvn -B -q -Dstyle.color=never test -Dtest=StartApp -Dtest.exclude=none -Dtest.redirect=false 2>&1 | grep -v '^\[Robolectric\]' ;;
  *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
