#!/usr/bin/env bash
# Runs a command inside a network namespace of its own (unshare -n), where SSDP multicast stays:
# lo up, a veth pair kd0 10.77.0.1 <-> kd1 10.77.0.2, a route for 239.0.0.0/8, and the nep-tv
# (nep_tv.py --multicast, name from $KD_NEP_TV, default "Nep TV") on 10.77.0.2. Needs root.
# On its end (the command's end, TERM or INT) it ends every other process of the namespace: the
# nep-tv, the command and what that started.
#   stubs/fake-tv/netns-run.sh <command> [args...]
set -euo pipefail
if [ -z "${KD_IN_NETNS:-}" ]; then exec unshare -n env KD_IN_NETNS=1 "$0" "$@"; fi
ip link set lo up
ip link add kd0 type veth peer name kd1
ip addr add 10.77.0.1/24 dev kd0
ip addr add 10.77.0.2/24 dev kd1
ip link set kd0 up
ip link set kd1 up
ip route add 239.0.0.0/8 dev kd0
python3 "$(dirname "$0")/nep_tv.py" --multicast --adres 10.77.0.2 --naam "${KD_NEP_TV:-Nep TV}" &
stop() {
    local ns p
    ns=$(readlink /proc/$$/ns/net)
    for p in /proc/[0-9]*; do
        if [ "${p#/proc/}" != $$ ] && [ "$(readlink "$p/ns/net" 2>/dev/null)" = "$ns" ]; then kill "${p#/proc/}" 2>/dev/null || true; fi
    done
}
trap stop EXIT
trap 'exit 143' TERM
trap 'exit 130' INT
sleep 1
"$@" <&0 &
wait $!
