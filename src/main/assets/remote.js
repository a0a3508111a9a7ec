// Remote control. GET /api/remote answers what the TV shows, e.g.
// {"section":"Live-TV","list":"Alle","channel":"Das Erste","selected":"ZDF"};
// POST /api/remote {"key":"up|down|left|right|ok|back|chup|chdown|playpause"} presses a key.
"use strict";
// token, api(), element(), knopf() and meldung() come from setup.js, which the page loads first.

var stateTimer = null;

var FELDER = [["section", "Bereich"], ["list", "Liste"], ["channel", "Läuft"], ["selected", "Ausgewählt"]];

function zustand() {
    clearTimeout(stateTimer);
    api("GET", "/api/remote").then(function (text) {
        var state = JSON.parse(text);
        var box = document.getElementById("zustand");
        box.textContent = "";
        FELDER.forEach(function (field) {
            if (!state[field[0]]) return;
            var line = document.createElement("div");
            line.textContent = field[1] + ": " + state[field[0]];
            box.appendChild(line);
        });
        if (!box.firstChild) box.textContent = "Keine Angaben vom Fernseher.";
        meldung("");
        stateTimer = setTimeout(zustand, 3000);
    }, function (error) {
        meldung(error.message);
        // 401/403: the pairing is gone, polling stops.
        if (error.status !== 401 && error.status !== 403) stateTimer = setTimeout(zustand, 5000);
    });
}

function taste(key) {
    api("POST", "/api/remote", { key: key }).then(function () {
        setTimeout(zustand, 300);
    }, function (error) {
        meldung(error.message);
    });
}

var TASTATUR = { ArrowUp: "up", ArrowDown: "down", ArrowLeft: "left", ArrowRight: "right",
    Enter: "ok", Escape: "back", Backspace: "back", PageUp: "chup", PageDown: "chdown", " ": "playpause" };

document.getElementById("link-setup").href = "/#" + token;
document.querySelectorAll("#tasten button").forEach(function (button) {
    button.addEventListener("click", function () { button.blur(); taste(button.dataset.key); });
});
document.addEventListener("keydown", function (event) {
    var key = TASTATUR[event.key];
    if (!key || event.target.tagName === "INPUT") return;
    event.preventDefault();
    taste(key);
});
if (token) zustand();
else meldung("Kopplungscode fehlt. Bitte die Seite über den QR-Code am Fernseher öffnen.");
