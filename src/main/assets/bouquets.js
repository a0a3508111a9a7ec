// Bouquet editor: reads GET /api/bouquets (BouquetWeb.read) and sends one command per change to
// POST /api/bouquets (BouquetWeb.prepare), always with the view and revision it last read. A 409
// means the lists changed meanwhile: the page reloads them.
"use strict";
// token, api(), element(), knopf() and meldung() come from setup.js, which the page loads first.

var data = null;          // last listing
var smart = null;         // last suggestion listing
var group = "Alle", query = "", page = 0, smartPage = 0;
var marked = null;        // {kind: "group"|"channel", key} waiting for "davor einfügen"

function label(key) {
    if (key === "Alle") return "Alle Sender";
    if (key === "Favoriten") return "Favoriten";
    var found = data ? data.groups.filter(function (item) { return item.key === key; })[0] : null;
    return found ? found.name : key;
}

function customGroups() {
    return data ? data.groups.filter(function (item) { return item.custom; }) : [];
}

function query_(params) {
    return Object.keys(params).map(function (key) {
        return encodeURIComponent(key) + "=" + encodeURIComponent(params[key]);
    }).join("&");
}

// Sends one command with view and revision of the listing it was made on.
function senden(command) {
    var source = command.action.indexOf("smart_") === 0 ? smart : data;
    command.view = source.view;
    command.revision = source.revision;
    if (command.group === undefined) command.group = group;
    return api("POST", "/api/bouquets", command).then(function (text) {
        meldung(text);
        marked = null;
        return neuLaden();
    }, function (error) {
        meldung(error.message, true);
        if (error.status === 409) {
            marked = null;
            return neuLaden();
        }
    });
}

function neuLaden() {
    return document.getElementById("vorschlag-ansicht").hidden ? laden() : ladeVorschlaege();
}

// GET /api/bouquets?group=&q=&page= ; a 409 during reading (a change landed meanwhile) is
// simply read again once.
function laden(retried) {
    return api("GET", "/api/bouquets?" + query_({ group: group, q: query, page: page })).then(function (text) {
        data = JSON.parse(text);
        page = data.page;
        zeigen();
    }, function (error) {
        if (error.status === 409 && !retried) return laden(true);
        if (error.status === 400 && group !== "Alle") {
            // The chosen list no longer exists.
            group = "Alle";
            page = 0;
            return laden(retried);
        }
        meldung(error.message, true);
    });
}

function zeigen() {
    document.getElementById("profil").textContent = "Playlist: " + data.profile;
    document.getElementById("mode").value = data.mode;
    document.getElementById("startMode").value = data.startMode;
    var start = document.getElementById("start");
    start.textContent = "";
    ["Alle", "Favoriten"].concat(data.groups.map(function (item) { return item.key; })).forEach(function (key) {
        var option = element("option", label(key));
        option.value = key;
        start.appendChild(option);
    });
    start.value = data.start;
    start.disabled = data.startMode !== "fixed";
    zeigeGruppen();
    zeigeSender();
}

function zeigeGruppen() {
    var body = document.getElementById("gruppen");
    body.textContent = "";
    var all = element("tr");
    if (group === "Alle") all.className = "gewaehlt";
    var allCell = element("td");
    allCell.appendChild(knopf("Alle Sender", function () { waehle("Alle"); }));
    all.appendChild(allCell);
    body.appendChild(all);
    data.groups.forEach(function (item, index) {
        var tr = element("tr");
        if (item.key === group) tr.className = "gewaehlt";
        if (marked && marked.kind === "group" && marked.key === item.key) tr.className = "markiert";
        var name = element("td");
        name.appendChild(knopf(item.name, function () { waehle(item.key); }));
        if (item.custom) name.appendChild(element("div", "eigene Liste, " + item.memberCount + " Sender"));
        tr.appendChild(name);

        var area = element("td");
        var input = element("input");
        input.type = "text";
        input.maxLength = 64;
        input.size = 12;
        input.value = item.category || "";
        input.placeholder = item.automatic || "";
        input.setAttribute("list", "bereiche");
        area.appendChild(input);
        area.appendChild(knopf("Setzen", function () {
            var value = input.value.trim();
            senden({ action: "category", group: item.key, category: value ? value : null });
        }));
        tr.appendChild(area);

        var order = element("td");
        if (index > 0) order.appendChild(knopf("▲", function () {
            senden({ action: "move_group", group: item.key, delta: -1 });
        }));
        if (index < data.groups.length - 1) order.appendChild(knopf("▼", function () {
            senden({ action: "move_group", group: item.key, delta: 1 });
        }));
        if (marked && marked.kind === "group" && marked.key !== item.key) {
            order.appendChild(knopf("davor einfügen", function () {
                senden({ action: "move_group", group: marked.key, before: item.key });
            }));
        } else {
            order.appendChild(knopf(marked && marked.key === item.key ? "abbrechen" : "verschieben …", function () {
                marked = marked && marked.key === item.key ? null : { kind: "group", key: item.key };
                zeigeGruppen();
            }));
        }
        tr.appendChild(order);

        var actions = element("td");
        if (item.custom) {
            var rename = element("input");
            rename.type = "text";
            rename.maxLength = 64;
            rename.size = 12;
            rename.value = item.name;
            actions.appendChild(rename);
            actions.appendChild(knopf("Umbenennen", function () {
                senden({ action: "custom_rename", group: item.key, name: rename.value });
            }));
            actions.appendChild(knopf("Löschen", function () {
                if (!confirm("Liste „" + item.name + "“ löschen?")) return;
                if (group === item.key) { group = "Alle"; page = 0; }
                senden({ action: "custom_delete", group: item.key });
            }));
        }
        tr.appendChild(actions);
        body.appendChild(tr);
    });
    var list = document.getElementById("bereiche") || document.body.appendChild(element("datalist"));
    list.id = "bereiche";
    list.textContent = "";
    (data.categories || []).forEach(function (category) {
        var option = element("option");
        option.value = category;
        list.appendChild(option);
    });
}

function waehle(key) {
    group = key;
    page = 0;
    query = "";
    document.getElementById("suche").value = "";
    marked = null;
    laden();
}

function zeigeSender() {
    var custom = customGroups();
    var inCustom = custom.some(function (item) { return item.key === group; });
    document.getElementById("sender-titel").textContent = "Sender: " + label(group)
        + (data.query ? " (Suche „" + data.query + "“)" : "");
    var pages = Math.max(1, Math.ceil(data.total / 100));
    var nav = document.getElementById("seiten");
    nav.textContent = data.total + " Sender, Seite " + (data.page + 1) + " von " + pages + " ";
    if (data.page > 0) nav.appendChild(knopf("◀ zurück", function () { page = data.page - 1; laden(); }));
    if (data.page < pages - 1) nav.appendChild(knopf("weiter ▶", function () { page = data.page + 1; laden(); }));

    var body = document.getElementById("sender");
    body.textContent = "";
    data.channels.forEach(function (row, index) {
        var tr = element("tr");
        if (marked && marked.kind === "channel" && marked.key === row.id) tr.className = "markiert";
        tr.appendChild(element("td", row.name));

        var visible = element("td");
        var box = element("input");
        box.type = "checkbox";
        box.checked = !row.hidden;
        box.title = "Sichtbar";
        box.addEventListener("change", function () {
            senden({ action: "visibility", id: row.id, hidden: !box.checked });
        });
        visible.appendChild(box);
        tr.appendChild(visible);

        tr.appendChild(element("td", row.lists.map(label).join(", ")));

        var actions = element("td");
        var first = data.page === 0 && index === 0;
        var last = data.page * 100 + index === data.total - 1;
        if (!first) actions.appendChild(knopf("▲", function () {
            senden({ action: "move_channel", id: row.id, delta: -1 });
        }));
        if (!last) actions.appendChild(knopf("▼", function () {
            senden({ action: "move_channel", id: row.id, delta: 1 });
        }));
        if (marked && marked.kind === "channel" && marked.key !== row.id) {
            actions.appendChild(knopf("davor einfügen", function () {
                senden({ action: "move_channel", id: marked.key, before: row.id });
            }));
        } else {
            actions.appendChild(knopf(marked && marked.key === row.id ? "abbrechen" : "verschieben …", function () {
                marked = marked && marked.key === row.id ? null : { kind: "channel", key: row.id };
                zeigeSender();
            }));
        }
        var targets = custom.filter(function (item) { return item.key !== group; });
        if (targets.length > 0) {
            var target = element("select");
            targets.forEach(function (item) {
                var option = element("option", item.name);
                option.value = item.key;
                target.appendChild(option);
            });
            actions.appendChild(target);
            actions.appendChild(knopf("hinzufügen", function () {
                senden({ action: "custom_member", id: row.id, target: target.value, move: false });
            }));
            if (inCustom) actions.appendChild(knopf("verschieben", function () {
                senden({ action: "custom_member", id: row.id, target: target.value, move: true });
            }));
        }
        if (inCustom) actions.appendChild(knopf("aus Liste entfernen", function () {
            senden({ action: "custom_remove", id: row.id });
        }));
        tr.appendChild(actions);
        body.appendChild(tr);
    });
}

// GET /api/bouquets?smart=1&page= : {view, revision, page, total, unknown, dismissed,
// items:[{id,name,target,reason,certain}]}, 50 per page.
function ladeVorschlaege() {
    return api("GET", "/api/bouquets?" + query_({ smart: 1, page: smartPage })).then(function (text) {
        smart = JSON.parse(text);
        smartPage = smart.page;
        zeigeVorschlaege();
    }, function (error) {
        meldung(error.message, true);
    });
}

function zeigeVorschlaege() {
    document.getElementById("vorschlag-info").textContent = smart.total + " Vorschläge; "
        + smart.unknown + " Sender ohne Vorschlag; " + smart.dismissed + " verworfen.";
    var pages = Math.max(1, Math.ceil(smart.total / 50));
    var nav = document.getElementById("vorschlag-seiten");
    nav.textContent = "Seite " + (smart.page + 1) + " von " + pages + " ";
    if (smart.page > 0) nav.appendChild(knopf("◀ zurück", function () { smartPage = smart.page - 1; ladeVorschlaege(); }));
    if (smart.page < pages - 1) nav.appendChild(knopf("weiter ▶", function () { smartPage = smart.page + 1; ladeVorschlaege(); }));
    var body = document.getElementById("vorschlaege");
    body.textContent = "";
    smart.items.forEach(function (item) {
        var tr = element("tr");
        var pick = element("td");
        var box = element("input");
        box.type = "checkbox";
        box.className = "wahl";
        box.checked = item.certain;
        box.dataset.id = item.id;
        pick.appendChild(box);
        tr.appendChild(pick);
        tr.appendChild(element("td", item.name));
        var target = element("td");
        var input = element("input");
        input.type = "text";
        input.maxLength = 64;
        input.className = "ziel";
        input.value = item.target;
        target.appendChild(input);
        tr.appendChild(target);
        tr.appendChild(element("td", item.reason + (item.certain ? "" : " (unsicher)")));
        body.appendChild(tr);
    });
}

function gewaehlteVorschlaege(withTarget) {
    var items = [];
    document.querySelectorAll("#vorschlaege tr").forEach(function (tr) {
        var box = tr.querySelector(".wahl");
        if (!box.checked) return;
        var item = { id: box.dataset.id };
        if (withTarget) item.target = tr.querySelector(".ziel").value.trim();
        items.push(item);
    });
    if (items.length === 0) meldung("Bitte mindestens einen Vorschlag auswählen.", true);
    return items;
}

function ansicht(vorschlaege) {
    document.getElementById("listen-ansicht").hidden = vorschlaege;
    document.getElementById("vorschlag-ansicht").hidden = !vorschlaege;
    marked = null;
    neuLaden();
}

document.getElementById("link-setup").href = "/#" + token;
if (!token) meldung("Kopplungscode fehlt. Bitte die Seite über den QR-Code am Fernseher öffnen.", true);
document.getElementById("startMode").addEventListener("change", function () {
    document.getElementById("start").disabled = this.value !== "fixed";
});
document.getElementById("einstellungen-speichern").addEventListener("click", function () {
    var startMode = document.getElementById("startMode").value;
    senden({ action: "settings", group: "Alle", mode: document.getElementById("mode").value,
        startMode: startMode, start: document.getElementById("start").value });
});
document.getElementById("liste-anlegen").addEventListener("click", function () {
    var input = document.getElementById("neue-liste");
    senden({ action: "custom_create", group: "Alle", name: input.value }).then(function () {
        input.value = "";
    });
});
document.getElementById("suchen").addEventListener("click", function () {
    query = document.getElementById("suche").value.trim();
    page = 0;
    laden();
});
document.getElementById("suche").addEventListener("keydown", function (event) {
    if (event.key === "Enter") document.getElementById("suchen").click();
});
document.getElementById("reihenfolge-zuruecksetzen").addEventListener("click", function () {
    if (confirm("Eigene Senderreihenfolge dieser Liste verwerfen?")) senden({ action: "reset_order" });
});
document.getElementById("ansicht-listen").addEventListener("click", function () { ansicht(false); });
document.getElementById("ansicht-vorschlaege").addEventListener("click", function () { ansicht(true); });
document.getElementById("alle-waehlen").addEventListener("click", function () {
    document.querySelectorAll("#vorschlaege .wahl").forEach(function (box) { box.checked = true; });
});
document.getElementById("vorschlaege-annehmen").addEventListener("click", function () {
    var items = gewaehlteVorschlaege(true);
    if (items.length) senden({ action: "smart_accept", group: "Alle", items: items });
});
document.getElementById("vorschlaege-verwerfen").addEventListener("click", function () {
    var items = gewaehlteVorschlaege(false);
    if (items.length) senden({ action: "smart_dismiss", group: "Alle", items: items });
});
document.getElementById("vorschlaege-zuruecksetzen").addEventListener("click", function () {
    senden({ action: "smart_reset", group: "Alle" });
});
if (token) laden();
