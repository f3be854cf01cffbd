#!/bin/sh
# Stand-in for the bridge module's action.sh on a rooted phone: answers MainActivity's arguments
# with the markers that it reads, and changes nothing.
case "$1 $2" in
    "on ") echo "module enabled"; echo "RESULT=ACTIVE_NOW" ;;
    "off ") echo "module disabled"; echo "RESULT=OFF_APPLIED" ;;
    "umount_guard on"|"umount_guard off") echo "umount guard $2" ;;
    "tester on"|"tester off") echo "tester icon $2" ;;
    *) echo "unknown action: $*" >&2; exit 2 ;;
esac
