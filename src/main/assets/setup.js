// Setup page: sends a source to the TV and follows the import. The token comes from the
// address's # part and goes back as "Authorization: Bearer" on every API call; token, api(),
// element(), knopf() and meldung() serve the other pages too.
"use strict";

var token = location.hash.slice(1);

// Resolves with the reply text; a reply other than 2xx rejects with an Error carrying the
// server's German text and the status.
function api(method, path, body) {
    var options = { method: method, headers: { "Authorization": "Bearer " + token } };
    if (body !== undefined) {
        options.headers["Content-Type"] = "application/json";
        options.body = JSON.stringify(body);
    }
    return fetch(path, options).then(function (response) {
        return response.text().then(function (text) {
            if (response.ok) return text;
            var error = new Error(text || ("Fehler " + response.status));
            error.status = response.status;
            throw error;
        });
    }, function () {
        throw new Error("Fernseher nicht erreichbar. Ist er eingeschaltet und im selben Netz?");
    });
}

function element(tag, text) {
    var node = document.createElement(tag);
    if (text !== undefined) node.textContent = text;
    return node;
}

function knopf(text, handler) {
    var button = element("button", text);
    button.type = "button";
    button.addEventListener("click", handler);
    return button;
}

// The message line of the editor pages.
function meldung(text, fehler) {
    var box = document.getElementById("meldung");
    box.textContent = text;
    box.className = fehler ? "fehler" : "";
}

// EPG choice of a profile, in EpgSources' keys: "epgAuto" (the playlist's own guide), "epgPresets"
// (["provider"]: the guide of the Xtream account) and "epg" (own XMLTV addresses, one per line;
// when sent it replaces the stored ones). profile is a row of /api/profiles or null.
var EPG_PRESETS = [
    { key: "provider", label: "EPG des Anbieterkontos (nur Xtream)" }
];

function epgFelder(container, profile) {
    container.textContent = "";
    var auto = element("input");
    auto.type = "checkbox";
    auto.className = "epg-auto";
    auto.checked = profile ? profile.epgAuto !== false : true;
    var autoLabel = element("label");
    autoLabel.appendChild(auto);
    autoLabel.appendChild(document.createTextNode(" EPG aus der Playlist verwenden (automatisch)"));
    container.appendChild(autoLabel);
    var presets = profile && profile.epgPresets ? profile.epgPresets : [];
    EPG_PRESETS.forEach(function (preset) {
        var box = element("input");
        box.type = "checkbox";
        box.className = "epg-preset";
        box.value = preset.key;
        box.checked = presets.indexOf(preset.key) >= 0;
        var label = element("label");
        label.appendChild(box);
        label.appendChild(document.createTextNode(" " + preset.label));
        container.appendChild(label);
    });
    container.appendChild(element("label", "Eigene EPG-Adressen (XMLTV, eine pro Zeile)"));
    var custom = element("textarea");
    custom.className = "epg-custom";
    custom.rows = 3;
    custom.style.width = "100%";
    container.appendChild(custom);
    var count = profile ? profile.epgCustomCount || 0 : 0;
    if (count > 0) {
        var keep = element("input");
        keep.type = "checkbox";
        keep.className = "epg-keep";
        keep.checked = true;
        var keepLabel = element("label");
        keepLabel.appendChild(keep);
        keepLabel.appendChild(document.createTextNode(" " + count
            + " gespeicherte eigene Adresse(n) behalten (eingetragene Adressen ersetzen sie)"));
        container.appendChild(keepLabel);
    }
}

// The EPG fields as they go into the JSON sent to /api/config. "epg" is left out only to keep
// the stored own addresses.
function epgWerte(container) {
    var presets = [];
    container.querySelectorAll(".epg-preset").forEach(function (box) {
        if (box.checked) presets.push(box.value);
    });
    var values = { epgAuto: container.querySelector(".epg-auto").checked, epgPresets: presets };
    var custom = container.querySelector(".epg-custom").value.trim();
    var keep = container.querySelector(".epg-keep");
    if (custom || !keep || !keep.checked) values.epg = custom;
    return values;
}

var statusTimer = null;

function zeigeStatus(text, fehler) {
    var box = document.getElementById("status");
    box.textContent = text;
    box.className = fehler ? "fehler" : "";
}

// /api/status answers {"state":"idle|running|done|failed","phase":..,"message":..,"channels":n}.
// Polling goes on while the state is running (or the reply is not JSON).
function pruefeStatus() {
    clearTimeout(statusTimer);
    api("GET", "/api/status").then(function (text) {
        var status;
        try { status = JSON.parse(text); } catch (e) { status = { state: "running", message: text }; }
        var lines = [];
        if (status.state === "running") lines.push("Läuft" + (status.phase ? ": " + status.phase : " …"));
        if (status.state === "done") lines.push("Fertig.");
        if (status.state === "failed") lines.push("Fehlgeschlagen" + (status.phase ? " beim Schritt „" + status.phase + "“" : "") + ":");
        if (status.state === "idle" && !status.message) lines.push("Kein Import aktiv.");
        if (status.message) lines.push(status.message);
        if (status.channels) lines.push(status.channels + " Sender gelesen");
        zeigeStatus(lines.join("\n"), status.state === "failed");
        if (status.state === "running") statusTimer = setTimeout(pruefeStatus, 1000);
        else if (status.state === "done" && typeof ladeProfile === "function") ladeProfile();
    }, function (error) {
        zeigeStatus(error.message, true);
    });
}

function sendeQuelle(event) {
    event.preventDefault();
    var mode = document.getElementById("mode").value;
    var body = {
        name: document.getElementById("name").value,
        mode: mode,
        buffer: document.getElementById("buffer").value
    };
    var ziel = document.getElementById("ziel").value;
    if (ziel) body.profileId = ziel;
    if (mode === "m3u") {
        body.url = document.getElementById("url").value.trim();
    } else {
        body.server = document.getElementById("server").value.trim();
        body.username = document.getElementById("username").value.trim();
        body.password = document.getElementById("password").value;
    }
    var epg = epgWerte(document.getElementById("epg-felder"));
    Object.keys(epg).forEach(function (key) { body[key] = epg[key]; });
    var button = document.getElementById("senden");
    button.disabled = true;
    api("POST", "/api/config", body).then(function (text) {
        zeigeStatus(text);
        document.getElementById("password").value = "";
        statusTimer = setTimeout(pruefeStatus, 500);
    }, function (error) {
        zeigeStatus(error.message, true);
        // 409: an import is already running; its progress is shown.
        if (error.status === 409) statusTimer = setTimeout(pruefeStatus, 1000);
    }).then(function () { button.disabled = false; });
}

function modusWechsel() {
    var xtream = document.getElementById("mode").value === "xtream";
    document.getElementById("m3u-felder").hidden = xtream;
    document.getElementById("xtream-felder").hidden = !xtream;
}

function ladeProtokoll() {
    api("GET", "/api/logs").then(function (text) {
        var url = URL.createObjectURL(new Blob([text], { type: "application/x-ndjson" }));
        var link = element("a");
        link.href = url;
        link.download = "auroratv-protokoll.ndjson";
        document.body.appendChild(link);
        link.click();
        link.remove();
        setTimeout(function () { URL.revokeObjectURL(url); }, 1000);
    }, function (error) {
        zeigeStatus(error.message, true);
    });
}

// The other pages load this script for token, api() and element(); the form is on the setup page only.
if (document.getElementById("quelle")) {
    document.getElementById("kein-code").hidden = token.length > 0;
    ["bouquets", "epg", "remote", "vpn"].forEach(function (page) {
        document.getElementById("link-" + page).href = "/" + page + "#" + token;
    });
    document.getElementById("mode").addEventListener("change", modusWechsel);
    document.getElementById("quelle").addEventListener("submit", sendeQuelle);
    document.getElementById("protokoll").addEventListener("click", ladeProtokoll);
    epgFelder(document.getElementById("epg-felder"), null);
    modusWechsel();
    if (token) pruefeStatus();
}
