#!/usr/bin/env bash
# Installs what the build needs on a Debian machine (root): a JDK and Maven where missing, and,
# on a machine that is not x86-64, qemu-user and an x86-64 C library for aapt2 in /opt/amd64-root.
set -euo pipefail
need=()
command -v mvn >/dev/null || need+=(maven)
command -v javac >/dev/null || need+=(openjdk-17-jdk-headless)
command -v python3 >/dev/null || need+=(python3)
if [ "$(uname -m)" != x86_64 ]; then
  command -v qemu-x86_64 >/dev/null || need+=(qemu-user)
fi
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi
if [ "$(uname -m)" != x86_64 ] && [ ! -e /opt/amd64-root/lib64/ld-linux-x86-64.so.2 ]; then
  dpkg --add-architecture amd64
  apt-get update -q
  tmp=$(mktemp -d)
  (cd "$tmp" && apt-get download libc6:amd64 libgcc-s1:amd64 libstdc++6:amd64)
  mkdir -p /opt/amd64-root/lib64
  for deb in "$tmp"/*.deb; do dpkg -x "$deb" /opt/amd64-root; done
  ln -sfr /opt/amd64-root/lib/x86_64-linux-gnu/ld-linux-x86-64.so.2 /opt/amd64-root/lib64/ld-linux-x86-64.so.2
  rm -rf "$tmp"
fi
