#!/bin/sh
# Stand-in for the server program: appends its console lines to $CNTRLR_OUTPUT,
# where the LIBCNTRLR stand-in reads them; echoes each command it reads with its
# pid and a thread id in hex; ends with rc 0 on "quit" or at the end of input.
out=${CNTRLR_OUTPUT:?CNTRLR_OUTPUT is not set}
echo 'ss="Ready"' >> "$out"
n=0
while read -r cmd; do
    [ "$cmd" = quit ] && break
    n=$((n + 1))
    printf '[pi="%x" tr="%x-%x"] %s\n' $$ $$ $n "$cmd" >> "$out"
done
echo 'ss="Quit"' >> "$out"
exit 0
