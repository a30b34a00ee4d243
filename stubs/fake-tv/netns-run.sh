#!/usr/bin/env bash
# Runs a command inside a network namespace of its own (unshare -n), where SSDP multicast stays:
# lo up, a veth pair kd0 10.77.0.1 <-> kd1 10.77.0.2, a route for 239.0.0.0/8, and the nep-tv
# (nep_tv.py --multicast, name from $KD_NEP_TV, default "Nep TV") on 10.77.0.2. Needs root.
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
tv=$!
trap 'kill $tv' EXIT
sleep 1
"$@"
