// EPG editor. The receiver answers
//   GET /api/epg/channels?q=&page= -> {"page":0,"size":100,"total":n,"channels":[{"id","name","group","now","manual","choice","label"}]}
//   GET /api/epg/choices?q=        -> {"total":n,"choices":[{"key","label","programmes"}]}
// and takes POST /api/epg/assignment {"id":channel id,"choice":choice key}; "" as choice clears
// the assignment.
"use strict";
// token, api(), element(), knopf() and meldung() come from setup.js, which the page loads first.

var query = "", page = 0, listing = null, current = null;

function laden() {
    return api("GET", "/api/epg/channels?q=" + encodeURIComponent(query) + "&page=" + page).then(function (text) {
        listing = JSON.parse(text);
        page = listing.page || 0;
        zeigen();
    }, function (error) {
        meldung(error.message, true);
    });
}

function zeigen() {
    var size = listing.size || 100;
    var pages = Math.max(1, Math.ceil(listing.total / size));
    var nav = document.getElementById("seiten");
    nav.textContent = listing.total + " Sender, Seite " + (page + 1) + " von " + pages + " ";
    if (page > 0) nav.appendChild(knopf("◀ zurück", function () { page--; laden(); }));
    if (page < pages - 1) nav.appendChild(knopf("weiter ▶", function () { page++; laden(); }));
    var body = document.getElementById("sender");
    body.textContent = "";
    listing.channels.forEach(function (row) {
        var tr = element("tr");
        if (current && current.id === row.id) tr.className = "gewaehlt";
        var name = element("td", row.name);
        if (row.group) name.appendChild(element("div", row.group)).className = "hinweis";
        tr.appendChild(name);
        tr.appendChild(element("td", row.now || "–"));
        tr.appendChild(element("td", row.manual ? "manuell: " + (row.label || row.choice) : "automatisch"));
        var actions = element("td");
        actions.appendChild(knopf("Zuordnen …", function () { oeffneAuswahl(row); }));
        if (row.manual) actions.appendChild(knopf("Aufheben", function () { zuordnen(row, null); }));
        tr.appendChild(actions);
        body.appendChild(tr);
    });
}

function oeffneAuswahl(row) {
    current = row;
    document.getElementById("auswahl").hidden = false;
    document.getElementById("auswahl-titel").textContent = "EPG für „" + row.name + "“ wählen";
    document.getElementById("wahl-aufheben").hidden = !row.manual;
    var search = document.getElementById("wahl-suche");
    if (!search.value) search.value = row.name;
    ladeWahlen();
    zeigen();
    document.getElementById("auswahl").scrollIntoView();
}

function ladeWahlen() {
    var q = document.getElementById("wahl-suche").value.trim();
    api("GET", "/api/epg/choices?q=" + encodeURIComponent(q)).then(function (text) {
        var result = JSON.parse(text);
        var body = document.getElementById("wahlen");
        body.textContent = "";
        result.choices.forEach(function (choice) {
            var tr = element("tr");
            tr.appendChild(element("td", choice.label));
            tr.appendChild(element("td", String(choice.programmes)));
            var cell = element("td");
            cell.appendChild(knopf("Wählen", function () { zuordnen(current, choice); }));
            tr.appendChild(cell);
            body.appendChild(tr);
        });
        if (result.choices.length === 0) {
            var empty = element("td", "Keine passenden EPG-Sender gefunden.");
            empty.colSpan = 3;
            body.appendChild(element("tr")).appendChild(empty);
        } else if (result.total > result.choices.length) {
            var more = element("td", result.total + " Treffer; Suche genauer eingeben, um mehr zu sehen.");
            more.colSpan = 3;
            body.appendChild(element("tr")).appendChild(more);
        }
    }, function (error) {
        meldung(error.message, true);
    });
}

// choice null clears the assignment, so the channel is matched automatically again.
function zuordnen(row, choice) {
    api("POST", "/api/epg/assignment", { id: row.id, choice: choice ? choice.key : "" }).then(function (text) {
        meldung(text + (choice && !choice.programmes
            ? "\nFür diese Auswahl sind noch keine Sendungen geladen; der Fernseher lädt das EPG neu." : ""));
        schliessen();
        setTimeout(laden, 700);
    }, function (error) {
        meldung(error.message, true);
    });
}

function schliessen() {
    current = null;
    document.getElementById("auswahl").hidden = true;
    document.getElementById("wahl-suche").value = "";
    if (listing) zeigen();
}

document.getElementById("link-setup").href = "/#" + token;
if (!token) meldung("Kopplungscode fehlt. Bitte die Seite über den QR-Code am Fernseher öffnen.", true);
document.getElementById("suchen").addEventListener("click", function () {
    query = document.getElementById("suche").value.trim();
    page = 0;
    laden();
});
document.getElementById("suche").addEventListener("keydown", function (event) {
    if (event.key === "Enter") document.getElementById("suchen").click();
});
document.getElementById("wahl-suchen").addEventListener("click", ladeWahlen);
document.getElementById("wahl-suche").addEventListener("keydown", function (event) {
    if (event.key === "Enter") ladeWahlen();
});
document.getElementById("wahl-aufheben").addEventListener("click", function () { zuordnen(current, null); });
document.getElementById("wahl-schliessen").addEventListener("click", schliessen);
if (token) laden();
