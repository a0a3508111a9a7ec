// WireGuard import. GET /api/vpn answers {"publicKey":"-----BEGIN PUBLIC KEY-----..."} (the TV's
// RSA-2048 session key). The profile is encrypted with a fresh AES-256-GCM key (12-byte IV,
// 16-byte tag), the key wrapped with RSA-OAEP (SHA-256, MGF1 SHA-256), and POSTed to
// /api/vpn/import as {"key","iv","data","tag"}, each Base64. forge does the crypto because plain
// http pages have no WebCrypto.
"use strict";
// token, api(), element(), knopf() and meldung() come from setup.js, which the page loads first.

function verschluesseln(publicKeyPem, text) {
    var publicKey = forge.pki.publicKeyFromPem(publicKeyPem);
    var key = forge.random.getBytesSync(32);
    var iv = forge.random.getBytesSync(12);
    var cipher = forge.cipher.createCipher("AES-GCM", key);
    cipher.start({ iv: iv, tagLength: 128 });
    cipher.update(forge.util.createBuffer(forge.util.encodeUtf8(text)));
    cipher.finish();
    var wrapped = publicKey.encrypt(key, "RSA-OAEP", {
        md: forge.md.sha256.create(),
        mgf1: { md: forge.md.sha256.create() }
    });
    return {
        key: forge.util.encode64(wrapped),
        iv: forge.util.encode64(iv),
        data: forge.util.encode64(cipher.output.getBytes()),
        tag: forge.util.encode64(cipher.mode.tag.getBytes())
    };
}

function senden() {
    var text = document.getElementById("profil").value.trim() + "\n";
    if (text.trim().length === 0) {
        meldung("Bitte ein WireGuard-Profil auswählen oder einfügen.", true);
        return;
    }
    if (new Blob([text]).size > 8192) {
        meldung("Das Profil ist größer als 8 KB.", true);
        return;
    }
    var button = document.getElementById("senden");
    button.disabled = true;
    meldung("Verschlüssele …");
    api("GET", "/api/vpn").then(function (info) {
        var body = verschluesseln(JSON.parse(info).publicKey, text);
        return api("POST", "/api/vpn/import", body);
    }).then(function (reply) {
        meldung(reply);
        document.getElementById("profil").value = "";
        document.getElementById("datei").value = "";
    }, function (error) {
        meldung(error.message, true);
    }).then(function () {
        button.disabled = false;
    });
}

document.getElementById("link-setup").href = "/#" + token;
if (!token) meldung("Kopplungscode fehlt. Bitte die Seite über den QR-Code am Fernseher öffnen.", true);
document.getElementById("datei").addEventListener("change", function () {
    var file = this.files[0];
    if (!file) return;
    var reader = new FileReader();
    reader.onload = function () { document.getElementById("profil").value = reader.result; };
    reader.onerror = function () { meldung("Datei konnte nicht gelesen werden.", true); };
    reader.readAsText(file);
});
document.getElementById("senden").addEventListener("click", senden);
