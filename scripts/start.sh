#!/usr/bin/env bash
# The start command: boots the app under Robolectric (App, then the LAUNCHER activity) and saves a
# picture of each screen it reaches in target/start/.
#   bash scripts/start.sh                                   # launcher, then what it starts
#   bash scripts/start.sh com.jaltano.activity.SettingsActivity [--extra k=v]... [--tap view_id]
set -euo pipefail
cd "$(dirname "$0")/.."
activity="" extras="" tap=""
while [ $# -gt 0 ]; do
  case "$1" in
    --extra) extras="${extras:+$extras,}$2"; shift 2 ;;
    --tap) tap="$2"; shift 2 ;;
    *) activity="$1"; shift ;;
  esac
done
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.activity="$activity" -Dstart.extras="$extras" -Dstart.tap="$tap"
ls target/start
