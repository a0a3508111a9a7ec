/*
 * Checks how ProfileStore.merge validates and keeps a profile's EPG settings, epgAuto, epgPresets
 * and the own addresses in "epg", and how EpgSources turns a profile config into guide addresses.
 * Each test gets a fresh ProfileStore over a Vault, with KeyStoreStandIn installed first. In the
 * shown cases the provider preset's address comes first, followed by the own addresses with
 * duplicates removed. The playlist header's guide is added only while epgAuto is on or unset.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import de.eldanex.auroratv.stubs.KeyStoreStandIn;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpgSourcesTest {
    private ProfileStore profiles;

    @Before
    public void setUp() throws Exception {
        // Installed before the Vault is created, so the Vault uses it.
        KeyStoreStandIn.install();
        profiles = new ProfileStore(new Vault(RuntimeEnvironment.getApplication()));
    }

    private JSONObject xtream() {
        try {
            // The trailing slash on the server and the space in the user name both show up in the
            // derived xmltv address.
            return new JSONObject().put("mode", "xtream").put("server", "http://provider.test:8080/")
                    .put("username", "anna b").put("password", "geheim");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The EPG choice sent by the setup page is kept, shown in metadata and gives the guide addresses. */
    @Test
    public void savedProfileKeepsEpgChoice() throws Exception {
        JSONObject config = profiles.merge(xtream().put("epgAuto", false).put("epgPresets", new JSONArray().put("provider"))
                .put("epg", "https://guide.test/a.xml\n  http://guide.test/b.xml.gz https://guide.test/a.xml"));
        profiles.completed(config, "", 3);
        JSONObject meta = new JSONObject(profiles.metadata()).getJSONArray("profiles").getJSONObject(0);
        assertEquals("[\"provider\"]", meta.getJSONArray("epgPresets").toString());
        assertEquals(2, meta.getInt("epgCustomCount"));
        assertFalse(meta.getBoolean("epgAuto"));

        // A later save without EPG fields keeps them; the header's guide stays off.
        JSONObject again = profiles.merge(new JSONObject().put("profileId", config.getString("profileId")).put("name", "Neu"));
        // The provider address joins server and path without a doubled slash and encodes "anna b"
        // as "anna+b". The own addresses follow in first-seen order, and the header address is
        // left out because epgAuto is false.
        assertEquals(Arrays.asList("http://provider.test:8080/xmltv.php?username=anna+b&password=geheim",
                "https://guide.test/a.xml", "http://guide.test/b.xml.gz"),
                EpgSources.addresses(again, "http://provider.test/header.xml"));
    }

    @Test
    public void invalidChoiceIsRefused() throws Exception {
        // The cases in order: an ftp address in a list, an address with credentials, an unknown
        // preset name, presets given as a string instead of an array, and epgAuto given as a
        // string instead of a boolean.
        for (JSONObject bad : Arrays.asList(
                new JSONObject().put("epg", "https://ok.test/x.xml ftp://guide.test/x.xml"),
                new JSONObject().put("epg", "http://user:pw@guide.test/x.xml"),
                new JSONObject().put("epgPresets", new JSONArray().put("epg.example")),
                new JSONObject().put("epgPresets", "provider"),
                new JSONObject().put("epgAuto", "false"))) {
            SetupServer.InputException e = assertThrows(SetupServer.InputException.class, () -> profiles.merge(bad));
            // Every refusal is a SetupServer.InputException whose message starts with one of the
            // two German prefixes.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Ungültige EPG-") || e.getMessage().startsWith("Unbekannte EPG-"));
        }
        // The message names the offending address itself.
        assertEquals("Ungültige EPG-Adresse: ftp://guide.test/x.xml", assertThrows(SetupServer.InputException.class,
                () -> profiles.merge(new JSONObject().put("epg", "ftp://guide.test/x.xml"))).getMessage());
    }

    @Test
    public void addressesFollowTheProfile() throws Exception {
        // Unset epgAuto means on; an empty "epg" clears the own addresses.
        JSONObject m3u = profiles.merge(new JSONObject().put("mode", "m3u").put("url", "http://provider.test/list.m3u")
                .put("epgPresets", new JSONArray().put("provider")).put("epg", ""));
        // An empty "epg" string yields zero own addresses.
        assertEquals(0, EpgSources.customCount(m3u));
        // A plain M3U has no provider account, so the preset gives nothing.
        assertEquals(Collections.singletonList("http://provider.test/header.xml"),
                EpgSources.addresses(m3u, "http://provider.test/header.xml"));
        // A header value that is not a link is dropped, which leaves the list empty.
        assertEquals(Collections.emptyList(), EpgSources.addresses(m3u, "not a link"));

        // The TV dialog switches auto and presets in the config.
        JSONObject config = xtream();
        // toggle returns the new state: epgAuto is unset in xtream(), counts as on, and so is
        // switched off here.
        assertFalse(EpgSources.toggle(config, EpgSources.AUTO));
        assertTrue(EpgSources.toggle(config, "provider"));
        // With auto off and the provider preset on, only the provider address remains.
        assertEquals(1, EpgSources.addresses(config, "http://provider.test/header.xml").size());
        assertFalse(EpgSources.toggle(config, "provider"));
        // After switching the preset off again, selectedPresets is an empty array.
        assertEquals(0, EpgSources.selectedPresets(config).length());
    }
}
