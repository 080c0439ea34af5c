#!/usr/bin/env bash
# The start command: boots the app under Robolectric (App, then the LAUNCHER activity) and saves a
# picture of each screen it reaches in target/start/.
#   bash scripts/start.sh                                   # launcher, then what it starts
#   bash scripts/start.sh com.jaltano.activity.SettingsActivity [--extra k=v]... [--tap view_id]
#   bash scripts/start.sh all                               # every registered activity, in turn
#   --login identity:password logs in to the stand-in first (its seeded user: trader@example.com:secret123);
#   --extra 'k=@com.jaltano.model.TradingPair {"name":"BTC-USDT"}' gives a typed extra (see AppStart)
set -euo pipefail
cd "$(dirname "$0")/.."
activity="" extras="" tap="" login=""
while [ $# -gt 0 ]; do
  case "$1" in
    --extra) extras="${extras:+$extras;;}$2"; shift 2 ;;
    --login) login="$2"; shift 2 ;;
    --tap) tap="$2"; shift 2 ;;
    *) activity="$1"; shift ;;
  esac
done
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.activity="$activity" -Dstart.extras="$extras" -Dstart.tap="$tap" -Dstart.login="$login"
ls target/start
