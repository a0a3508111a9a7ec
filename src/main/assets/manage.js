// Profile management on the setup page; uses api, element, epgFelder and epgWerte of setup.js.
// Every action is a POST to /api/config with an "action" field:
//   {"action":"activate","profileId":..}
//   {"action":"rename","profileId":..,"name":..}
//   {"action":"delete","profileId":..}
//   {"action":"settings","profileId":..,"buffer":..,"epgAuto":..,"epgPresets":[..],"epg":".."}
// ("epg" is absent when the stored own addresses are kept).
"use strict";

var profile = [];

function verwaltungMeldung(text, fehler) {
    var box = document.getElementById("verwaltung-meldung");
    box.textContent = text;
    box.className = fehler ? "fehler" : "";
}

function aktion(body) {
    return api("POST", "/api/config", body).then(function (text) {
        verwaltungMeldung(text);
        // The TV applies the action on its own thread; the list is read again shortly after.
        setTimeout(ladeProfile, 700);
    }, function (error) {
        verwaltungMeldung(error.message, true);
    });
}

var PUFFER = { low: "Klein", balanced: "Ausgewogen", high: "Groß" };

function einstellungen(cell, row) {
    cell.textContent = "";
    var buffer = element("select");
    Object.keys(PUFFER).forEach(function (key) {
        var option = element("option", "Puffer: " + PUFFER[key]);
        option.value = key;
        buffer.appendChild(option);
    });
    buffer.value = row.buffer || "balanced";
    cell.appendChild(buffer);
    var epg = element("div");
    epgFelder(epg, row);
    cell.appendChild(epg);
    cell.appendChild(knopf("Einstellungen speichern", function () {
        var body = { action: "settings", profileId: row.id, buffer: buffer.value };
        var werte = epgWerte(epg);
        Object.keys(werte).forEach(function (key) { body[key] = werte[key]; });
        aktion(body);
    }));
}

function zeile(row) {
    var tr = element("tr");
    var name = element("td");
    var input = element("input");
    input.type = "text";
    input.maxLength = 80;
    input.value = row.name;
    name.appendChild(input);
    if (row.active) name.appendChild(element("div", "aktiv"));
    tr.appendChild(name);
    tr.appendChild(element("td", row.mode === "xtream" ? "Xtream" : "M3U"));
    tr.appendChild(element("td", String(row.count || 0)));
    var settings = element("td");
    var epgText = [row.epgAuto !== false ? "Playlist-EPG" : ""]
        .concat((row.epgPresets || []).map(function (key) { return key === "provider" ? "Anbieter" : key; }))
        .concat(row.epgCustomCount ? [row.epgCustomCount + " eigene"] : [])
        .filter(function (part) { return part; }).join(", ");
    settings.appendChild(element("div", "Puffer: " + (PUFFER[row.buffer] || row.buffer)
        + "; EPG: " + (epgText || "keins")));
    settings.appendChild(knopf("Ändern", function () { einstellungen(settings, row); }));
    tr.appendChild(settings);
    var actions = element("td");
    if (!row.active) actions.appendChild(knopf("Aktivieren", function () {
        aktion({ action: "activate", profileId: row.id });
    }));
    actions.appendChild(knopf("Umbenennen", function () {
        aktion({ action: "rename", profileId: row.id, name: input.value });
    }));
    actions.appendChild(knopf("Quelle ändern", function () {
        var ziel = document.getElementById("ziel");
        ziel.value = row.id;
        zielWechsel();
        document.getElementById("quelle").scrollIntoView();
    }));
    actions.appendChild(knopf("Löschen", function () {
        if (confirm("Playlist „" + row.name + "“ wirklich löschen?"))
            aktion({ action: "delete", profileId: row.id });
    }));
    tr.appendChild(actions);
    return tr;
}

// /api/profiles answers {"profiles":[{id,name,mode,buffer,epgPresets,epgCustomCount,epgAuto,count,active}]}.
function ladeProfile() {
    api("GET", "/api/profiles").then(function (text) {
        profile = JSON.parse(text).profiles || [];
        var body = document.getElementById("profile");
        body.textContent = "";
        profile.forEach(function (row) { body.appendChild(zeile(row)); });
        if (profile.length === 0) {
            var empty = element("td", "Noch keine Playlist gespeichert.");
            empty.colSpan = 5;
            body.appendChild(element("tr")).appendChild(empty);
        }
        var ziel = document.getElementById("ziel");
        var chosen = ziel.value;
        while (ziel.options.length > 1) ziel.remove(1);
        profile.forEach(function (row) {
            var option = element("option", "Quelle ersetzen: " + row.name);
            option.value = row.id;
            ziel.appendChild(option);
        });
        ziel.value = profile.some(function (row) { return row.id === chosen; }) ? chosen : "";
        if (ziel.value !== chosen) zielWechsel();
    }, function (error) {
        verwaltungMeldung(error.message, true);
    });
}

// Choosing an existing playlist fills the form with its name and settings; blank access fields
// keep the stored ones.
function zielWechsel() {
    var id = document.getElementById("ziel").value;
    var row = profile.filter(function (item) { return item.id === id; })[0] || null;
    document.getElementById("leer-hinweis").hidden = !row;
    document.getElementById("name").value = row ? row.name : "";
    if (row && row.mode) document.getElementById("mode").value = row.mode;
    document.getElementById("buffer").value = row && row.buffer ? row.buffer : "balanced";
    epgFelder(document.getElementById("epg-felder"), row);
    modusWechsel();
}

document.getElementById("ziel").addEventListener("change", zielWechsel);
if (token) ladeProfile();
