#!/usr/bin/env bash
# The POP3/IMAP mail server for runs and tests: Debian's dovecot (packages dovecot-pop3d and
# dovecot-imapd), with a config of its own under DIR, serving on 127.0.0.1 only:
#   POP3 31110, POP3S 31995, IMAP 31143, IMAPS 31993 (TLS with a certificate made here for
#   "localhost", which the tests trust), one user "taro" (password "taro-pass", passwd-file) whose
#   Maildir DIR/mail/taro/Maildir the tests fill.
# Idempotent and quiet: does nothing while this dovecot is serving. Run as root.
set -eu
DIR=/tmp/gshockplus-dovecot
command -v dovecot >/dev/null 2>&1 || { echo "dovecot.sh: apt-get install dovecot-pop3d dovecot-imapd" >&2; exit 1; }
if [ "$(cat "/proc/$(cat "$DIR/run/master.pid" 2>/dev/null)/comm" 2>/dev/null)" = dovecot ]; then
  exit 0
fi
mkdir -p "$DIR/run" "$DIR/state" "$DIR/mail/taro/Maildir/new" "$DIR/mail/taro/Maildir/cur" "$DIR/mail/taro/Maildir/tmp"
chmod 755 "$DIR"
chown -R nobody:nogroup "$DIR/mail"
if [ ! -f "$DIR/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
fi
echo 'taro:{PLAIN}taro-pass' > "$DIR/passwd"
cat > "$DIR/dovecot.conf" <<EOF
base_dir = $DIR/run
state_dir = $DIR/state
log_path = $DIR/dovecot.log
protocols = imap pop3
listen = 127.0.0.1
ssl = yes
ssl_cert = <$DIR/cert.pem
ssl_key = <$DIR/key.pem
ssl_dh = </usr/share/dovecot/dh.pem
disable_plaintext_auth = no
auth_mechanisms = plain login
auth_failure_delay = 0
service anvil {
  unix_listener anvil-auth-penalty {
    mode = 0
  }
}
passdb {
  driver = passwd-file
  args = scheme=PLAIN $DIR/passwd
}
userdb {
  driver = static
  args = uid=nobody gid=nogroup home=$DIR/mail/%u
}
mail_location = maildir:~/Maildir
pop3_uidl_format = %08Xu%08Xv
service imap-login {
  inet_listener imap {
    port = 31143
  }
  inet_listener imaps {
    port = 31993
    ssl = yes
  }
}
service pop3-login {
  inet_listener pop3 {
    port = 31110
  }
  inet_listener pop3s {
    port = 31995
    ssl = yes
  }
}
EOF
# Its own output goes to a file: a daemon holding the caller's output open would keep the caller waiting.
dovecot -c "$DIR/dovecot.conf" </dev/null >"$DIR/start.log" 2>&1 || { cat "$DIR/start.log" >&2; exit 1; }
for i in $(seq 100); do
  if (exec 3<>/dev/tcp/127.0.0.1/31995) 2>/dev/null; then exit 0; fi
  sleep 0.1
done
echo "dovecot.sh: dovecot did not start, see $DIR/start.log and $DIR/dovecot.log" >&2
exit 1
