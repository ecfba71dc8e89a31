#!/usr/bin/env bash
# Stand-in für einen Drucker: ein CUPS-Server mit der Warteschlange "PDF" (cups-pdf),
# die jeden Ausdruck als PDF-Datei in ~/PDF des druckenden Benutzers ablegt (als root: /root/PDF).
set -euo pipefail

if [ ! -x /usr/sbin/cupsd ]; then
    apt-get install -y --no-install-recommends cups cups-bsd printer-driver-cups-pdf
fi

# cupsd nur starten, wenn noch keiner läuft (er löst sich selbst vom Terminal)
if ! lpstat -r 2>/dev/null | grep -q "is running"; then
    /usr/sbin/cupsd
    for i in $(seq 1 30); do
        lpstat -r 2>/dev/null | grep -q "is running" && break
        sleep 1
    done
fi

# Warteschlange "PDF" anlegen und zum Standarddrucker machen
if ! lpstat -p PDF >/dev/null 2>&1; then
    lpadmin -p PDF -v cups-pdf:/ -E -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
    lpadmin -d PDF
fi
