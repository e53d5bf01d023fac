#!/bin/sh
# Stands in for the RAM-disk (and ship-files) script: the pump controllers run it with /bin/sh
# from this folder; it only makes RAM_DIR of cpd.properties (target/ram, relative to the root).
mkdir -p ../target/ram
