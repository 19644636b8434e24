#!/bin/sh
# Sample host agent installer: unpacks the host agent next to itself.
unzip -o "$(dirname "$0")/host-agent.zip" -d "${1:-/opt/me-host-agent}"
