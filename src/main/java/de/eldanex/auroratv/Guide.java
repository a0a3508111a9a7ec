/*
 * Reads XMLTV programme guides into per-channel programme lists and matches playlist channels
 * against them. parse streams the XML through a byte-counting filter and a pull parser guarded by
 * nextXml, indexes channel display names, and keeps only programmes that end after now and start
 * within 24 hours, optionally limited to reachable channels. Guides built by combine hold no data
 * of their own; upcoming searches every source by id, normalized name and canonical name and
 * caches the merged result. Manual assignments from setOverrides come before all automatic
 * matching.
 */
package de.eldanex.auroratv;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

final class Guide {
    /**
     * One broadcast; start and end are epoch milliseconds from parseTime, and now() treats end as
     * exclusive.
     */
    static final class Programme {
        String title;
        long start;
        long end;

        Programme(String title, long start, long end) {
            this.title = title;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * GUIDE_MAX_BYTES bounds full parses, MAX_XML_BYTES bounds filtered parses; MAX_TEXT limits
     * both any single token and any accumulated element text.
     */
    private static final int GUIDE_MAX_BYTES = 64 * 1024 * 1024;
    static final long MAX_XML_BYTES = 256L * 1024 * 1024;
    /**
     * MAX_PROGRAMMES counts programmes stored across all channels; MAX_CHANNELS counts distinct
     * ids in channelNames.
     */
    static final int MAX_PROGRAMMES = 100_000;
    static final int MAX_CHANNELS = 50_000;
    static final int MAX_TEXT = 64 * 1024;
    /**
     * Set by parse: programmeDefinitionsSeen counts every programme element, skipped ones
     * included, while currentProgrammesSeen counts those that passed the time-window check.
     */
    int currentProgrammesSeen;
    int programmeDefinitionsSeen;

    /**
     * Every token read during a parse passes through here, so its limits cover the whole document:
     * nesting deeper than 32 levels or any DOCTYPE aborts, entity references must be numeric or
     * one of the five predefined XML entities, and one token's text may not exceed MAX_TEXT. It
     * also lets an interrupted worker thread stop between tokens.
     */
    private static int nextXml(XmlPullParser parser) throws Exception {
        int event = parser.nextToken();
        if (parser.getDepth() > 32 || event == XmlPullParser.DOCDECL) {
            throw new IOException("XMLTV-Dokumenttyp oder Verschachtelung nicht erlaubt.");
        }
        if (event == XmlPullParser.ENTITY_REF) {
            String entity = parser.getName();
            if (entity == null || !entity.startsWith("#") && !java.util.Arrays.asList("amp", "lt", "gt", "quot", "apos").contains(entity)) {
                throw new IOException("XMLTV-Entität nicht erlaubt.");
            }
        }
        String text = parser.getText();
        if (text != null && text.length() > MAX_TEXT) {
            throw new IOException("XMLTV-Text zu lang.");
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new java.io.InterruptedIOException("EPG-Abruf beendet.");
        }
        return event;
    }

    /**
     * Reads the content of the element whose start tag was just consumed and returns at its end
     * tag, leaving the parser after that tag. Comments and processing instructions are skipped, a
     * nested element or early end of document is rejected, and the total length is checked again
     * because many small tokens can together pass MAX_TEXT.
     */
    private static String textXml(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = nextXml(parser);
            if (event == XmlPullParser.END_TAG) return text.toString();
            if (event == XmlPullParser.START_TAG || event == XmlPullParser.END_DOCUMENT)
                throw new IOException("Ungültiger XMLTV-Text.");
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT
                    || event == XmlPullParser.ENTITY_REF || event == XmlPullParser.IGNORABLE_WHITESPACE) {
                String value = parser.getText();
                if (value != null) text.append(value);
                if (text.length() > MAX_TEXT) throw new IOException("XMLTV-Text zu lang.");
            }
        }
    }

    /**
     * Channel id to programmes in start order; filled only by parse, so it stays empty in a
     * combined guide.
     */
    final Map<String, List<Programme>> programmes = new HashMap<>();
    /**
     * Normalized display name to channel id. A name claimed by two different ids is removed and
     * put into ambiguous, so it never matches again; canonicalNames and canonicalAmbiguous do the
     * same for canonical names.
     */
    final Map<String, String> names = new HashMap<>();
    private final Map<String, String> canonicalNames = new HashMap<>();
    private final Set<String> canonicalAmbiguous = new HashSet<>();
    private final Set<String> ambiguous = new HashSet<>();
    /**
     * Both go into Choice keys and labels; a key is sourceId, a newline, then the channel id.
     */
    String sourceId = "";
    String sourceLabel = "EPG";
    /**
     * Channel id to the first display name seen for it.
     */
    final Map<String, String> channelNames = new HashMap<>();
    /**
     * Channel key to a Choice key picked by hand; setOverrides replaces it as a whole.
     */
    private Map<String, String> overrides = java.util.Collections.emptyMap();
    /**
     * Non-empty only for guides built by combine; then every lookup reads these guides instead of
     * this one's maps.
     */
    private List<Guide> sources = java.util.Collections.emptyList();
    /**
     * Access-ordered cache of merged results per channel, holding at most 512 entries by evicting
     * the least recently used; used only when sources is non-empty and emptied only by
     * setOverrides.
     */
    private final Map<String, List<Programme>> matches = new LinkedHashMap<String, List<Programme>>(128, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, List<Programme>> eldest) {
            return size() > 512;
        }
    };

    /**
     * Lowercases with the root locale and drops every character that is not a letter or digit, so
     * "Das Erste HD" becomes "daserstehd"; null gives the empty string.
     */
    static String normal(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Before normalizing, removes one leading country tag followed by a bar, colon or bullet, and
     * one trailing quality tag, case-insensitively: "DE: Sat.1 HD" becomes "Sat.1" and then
     * "sat1".
     */
    static String canonical(String value) {
        return normal(value == null ? "" : value.replaceFirst("(?i)^(?:DE|DEU|GER|GERMANY|DEUTSCHLAND|AT|AUT|CH)\\s*[|:•]\\s*", "")
                .replaceFirst("(?i)\\s*(?:UHD|FHD|HD|SD|4K)$", ""));
    }

    /**
     * True only when a choice with this key exists and has no programmes; an unknown key gives
     * false. Rebuilds the whole choice list on every call.
     */
    boolean needsReload(String guideKey) {
        for (Choice choice : choices()) if (choice.key.equals(guideKey)) return choice.programmes.isEmpty();
        return false;
    }

    /**
     * The copy keeps later edits of the caller's map out; the cache is cleared because its results
     * were computed under the old assignments.
     */
    synchronized void setOverrides(Map<String, String> overrides) {
        this.overrides = new HashMap<>(overrides);
        matches.clear();
    }

    /**
     * A channel keyed here skips automatic matching in upcoming, even when its chosen entry no
     * longer exists.
     */
    synchronized boolean isManual(Channel channel) {
        return overrides.containsKey(channel.key());
    }

    /**
     * A selectable guide entry: key is the value stored in overrides, label reads display name,
     * source label and id, using the id when no display name exists.
     */
    static final class Choice {
        final String key, label;
        final List<Programme> programmes;

        Choice(String key, String label, List<Programme> programmes) {
            this.key = key;
            this.label = label;
            this.programmes = programmes;
        }
    }

    /**
     * Lists each channel id that has a display name or programmes, from every source, or from this
     * guide when it has none. The ids come from a HashSet, so the order follows hashing, not the
     * file.
     */
    List<Choice> choices() {
        List<Choice> result = new ArrayList<>();
        for (Guide source : sources.isEmpty() ? java.util.Collections.singletonList(this) : sources) {
            Set<String> ids = new HashSet<>(source.channelNames.keySet());
            ids.addAll(source.programmes.keySet());
            for (String id : ids) result.add(new Choice(source.sourceId + "\n" + id, source.channelNames.getOrDefault(id, id) + " · " + source.sourceLabel + " · " + id, source.programmes.getOrDefault(id, java.util.Collections.emptyList())));
        }
        return result;
    }

    /**
     * Null means no override and tells upcoming to match automatically. An override whose key is
     * found in no source's programmes gives an empty list, so the channel shows nothing instead of
     * falling back.
     */
    private List<Programme> assigned(Channel channel) {
        String selected = overrides.get(channel.key());
        if (selected == null) return null;
        for (Guide source : sources.isEmpty() ? java.util.Collections.singletonList(this) : sources) for (Map.Entry<String, List<Programme>> entry : source.programmes.entrySet()) if ((source.sourceId + "\n" + entry.getKey()).equals(selected)) return entry.getValue();
        return java.util.Collections.emptyList();
    }

    /**
     * The new guide copies the list but shares the Guide objects in it; its own maps stay empty.
     */
    static Guide combine(List<Guide> source) {
        Guide guide = new Guide();
        guide.sources = new ArrayList<>(source);
        return guide;
    }

    /**
     * Level 0 looks up the channel id, level 1 the normalized name through names, level 2 the
     * canonical name through canonicalNames. An unknown or ambiguous name maps to null, and since
     * no programme list is ever stored under null, the result is then empty.
     */
    private List<Programme> local(Channel channel, int level) {
        if (level == 0) return programmes.getOrDefault(channel.id, java.util.Collections.emptyList());
        if (level == 1) return programmes.getOrDefault(names.get(normal(channel.name)), java.util.Collections.emptyList());
        return programmes.getOrDefault(canonicalNames.get(canonical(channel.name)), java.util.Collections.emptyList());
    }

    /**
     * Parses the full guide under GUIDE_MAX_BYTES; any parse failure is rethrown as an IOException
     * with a generic message, keeping the cause.
     */
    static Guide download(String url) throws IOException {
        return Playlist.withStream(url, GUIDE_MAX_BYTES, (input, baseUrl) -> {
            try {
                return parse(input);
            } catch (Exception e) {
                throw new IOException("EPG konnte nicht verarbeitet werden.", e);
            }
        });
    }

    /** Streams the guide and keeps only programmes of the given channel ids or of channels whose names match. */
    static Guide download(String url, Set<String> channelIds, Set<String> channelNames) throws IOException {
        // The transfer uses the playlist byte limit, while boundedXml false lets the parsed stream
        // reach MAX_XML_BYTES.
        return Playlist.withStream(url, Playlist.MAX_PLAYLIST_BYTES, (input, baseUrl) -> {
            try {
                return parse(input, channelIds, channelNames, false);
            } catch (Exception e) {
                throw new IOException("EPG konnte nicht verarbeitet werden.", e);
            }
        });
    }

    /**
     * Data starting with the gzip magic bytes 0x1f 0x8b is decompressed first; anything else is
     * parsed as plain XML.
     */
    static Guide parse(byte[] bytes) throws Exception {
        InputStream in = new ByteArrayInputStream(bytes);
        if (bytes.length > 2 && (bytes[0] & 255) == 31 && (bytes[1] & 255) == 139) {
            in = new GZIPInputStream(in);
        }
        return parse(in);
    }

    /** Parses the whole guide without channel filtering, under the smaller input limit. */
    static Guide parse(InputStream rawInput) throws Exception {
        return parse(rawInput, null, null, true);
    }

    /**
     * Walks the document once as a flat event stream, carrying the current channel and programme
     * in local variables. With reachableIds set, a programme is kept only if its channel id is
     * listed or a display name seen earlier in the file matched reachableNames, so a name match
     * admits only programmes that follow their channel element.
     */
    static Guide parse(InputStream rawInput, Set<String> reachableIds,
                       Set<String> reachableNames, boolean boundedXml) throws Exception {
        Set<String> nameMatches = new HashSet<>();
        Guide guide = new Guide();
        // Bytes are counted as handed to the parser, so after gzip detection in parse(byte[]) the
        // limit applies to the decompressed XML.
        long inputLimit = boundedXml ? GUIDE_MAX_BYTES : MAX_XML_BYTES;
        try (InputStream input = new java.io.FilterInputStream(rawInput) {
                 long total;

                 @Override
                 public int read() throws IOException {
                     int value = super.read();
                     if (value >= 0 && ++total > inputLimit) throw new IOException("EPG zu groß.");
                     return value;
                 }

                 @Override
                 public int read(byte[] buffer, int offset, int length) throws IOException {
                     // Adds each block to the running total and stops the parse with an error as
                     // soon as it passes inputLimit.
                     int count = in.read(buffer, offset, length);
                     if (count > 0 && (total += count) > inputLimit) throw new IOException("EPG zu groß.");
                     return count;
                 }
             }) {
            XmlPullParser parser = Xml.newPullParser();
            // DOCTYPE processing is off, and nextXml also rejects any DOCDECL token that still
            // appears.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(input, null);
            long now = System.currentTimeMillis();
            // Formatters are reused for the whole parse: one for times with a numeric offset, one
            // for bare 14-digit times read as UTC.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
            SimpleDateFormat utcFallback = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            utcFallback.setTimeZone(TimeZone.getTimeZone("UTC"));
            // channel is empty between channel elements and null when one lacks an id; the other
            // variables describe the programme being read.
            String channel = "", programmeChannel = "", title = "";
            long start = 0, end = 0;
            int currentWindowCount = 0;
            // Text inside display-name and title is consumed by textXml, so the loop only sees
            // tags.
            for (int event = parser.getEventType();
                    event != XmlPullParser.END_DOCUMENT;
                    event = nextXml(parser)) {
                if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("EPG-Abruf beendet.");
                if (event == XmlPullParser.START_TAG && "channel".equals(parser.getName())) {
                    // A new id is refused once MAX_CHANNELS names are stored; ids already present
                    // still pass.
                    channel = parser.getAttributeValue(null, "id");
                    if (channel != null && !guide.channelNames.containsKey(channel)
                            && guide.channelNames.size() >= MAX_CHANNELS)
                        throw new IOException("Zu viele EPG-Sender.");
                } else if (event == XmlPullParser.START_TAG && "display-name".equals(parser.getName())
                        && channel != null && !channel.isEmpty()) {
                    String name = textXml(parser);
                    if (guide.channelNames.size() >= MAX_CHANNELS && !guide.channelNames.containsKey(channel))
                        throw new IOException("Zu viele EPG-Sender.");
                    // Only the first name is stored here, but every name of the channel is indexed
                    // below.
                    guide.channelNames.putIfAbsent(channel, name);
                    String candidate = canonical(name);
                    // A name stays mapped while one id claims it; a second id removes it for good.
                    // "Das Erste HD" and "Das Erste" on two ids both give "daserste", so neither
                    // matches canonically.
                    if (!candidate.isEmpty() && !guide.canonicalAmbiguous.contains(candidate)) {
                        String earlier = guide.canonicalNames.get(candidate);
                        if (earlier != null && !earlier.equals(channel)) {
                            guide.canonicalNames.remove(candidate);
                            guide.canonicalAmbiguous.add(candidate);
                        } else
                            guide.canonicalNames.put(candidate, channel);
                    }
                    // Either form of the name admits this channel's later programmes in a filtered
                    // parse.
                    if (reachableNames != null
                            && (reachableNames.contains(candidate) || reachableNames.contains(normal(name))))
                        nameMatches.add(channel);
                    String fallback = normal(name);
                    if (!fallback.isEmpty() && !guide.ambiguous.contains(fallback)) {
                        String earlier = guide.names.get(fallback);
                        if (earlier != null && !earlier.equals(channel)) {
                            guide.names.remove(fallback);
                            guide.ambiguous.add(fallback);
                        } else
                            guide.names.put(fallback, channel);
                    }
                } else if (event == XmlPullParser.END_TAG && "channel".equals(parser.getName())) {
                    // Resetting stops display-name tags outside a channel from being credited to
                    // the previous one.
                    channel = "";
                } else if (event == XmlPullParser.START_TAG && "programme".equals(parser.getName())) {
                    guide.programmeDefinitionsSeen++;
                    programmeChannel = parser.getAttributeValue(null, "channel");
                    // Unreachable programmes are skipped whole: depth counting consumes every
                    // nested tag through the matching end tag, and the null channel keeps the
                    // end-tag branch from storing anything. The continue still advances via
                    // nextXml.
                    if (reachableIds != null && !reachableIds.contains(programmeChannel)
                            && !nameMatches.contains(programmeChannel)) {
                        int depth = 1;
                        while (depth > 0) {
                            int inner = nextXml(parser);
                            if (inner == XmlPullParser.START_TAG) depth++;
                            else if (inner == XmlPullParser.END_TAG) depth--;
                            else if (inner == XmlPullParser.END_DOCUMENT)
                                throw new IOException("Unvollständige XMLTV-Datei.");
                        }
                        programmeChannel = null;
                        continue;
                    }
                    // Missing or unreadable times become 0, which the end-tag check rejects; the
                    // title is reset so a programme without one gets an empty title.
                    start = parseTime(parser.getAttributeValue(null, "start"), formatter, utcFallback);
                    end = parseTime(parser.getAttributeValue(null, "stop"), formatter, utcFallback);
                    title = "";
                } else if (event == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
                    title = textXml(parser);
                } else if (event == XmlPullParser.END_TAG && "programme".equals(parser.getName())
                        && programmeChannel != null && start > 0 && end > start && end > now
                        && start < now + 24L * 60 * 60 * 1000) {
                    // Reaching here needs a channel, end after start, end after now and start
                    // before now plus 24 hours; a programme that ended a minute ago or starts in
                    // 25 hours is neither counted nor stored.
                    guide.currentProgrammesSeen++;
                    if (reachableIds != null && !reachableIds.contains(programmeChannel)
                            && !nameMatches.contains(programmeChannel)) continue;
                    guide.programmes.computeIfAbsent(programmeChannel, k -> new ArrayList<>()).add(new Programme(title, start, end));
                    if (++currentWindowCount > MAX_PROGRAMMES) throw new IOException("Zu viele EPG-Einträge.");
                }
            }
        }
        // Sorting by start because the file may list programmes in any order.
        for (List<Programme> list : guide.programmes.values()) {
            list.sort(java.util.Comparator.comparingLong(p -> p.start));
        }
        return guide;
    }

    /**
     * Strings longer than 14 characters after trimming use the offset format, shorter ones UTC;
     * null or any parse error gives 0, which callers treat as no time.
     */
    private static long parseTime(String value, SimpleDateFormat withZone, SimpleDateFormat utc) {
        if (value == null) return 0;
        try {
            value = value.trim();
            Date date = (value.length() > 14 ? withZone : utc).parse(value);
            return date == null ? 0 : date.getTime();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Same rules as parseTime, but builds its own formatter on each call, so it needs no parse in
     * progress.
     */
    static long time(String value) {
        if (value == null) return 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(value.trim().length() > 14 ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss", Locale.ROOT);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = formatter.parse(value.trim());
            return parsed == null ? 0 : parsed.getTime();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns the first programme in list order whose start is at or before now and whose end is
     * after now, or null.
     */
    Programme now(Channel channel) {
        List<Programme> list = upcoming(channel);
        if (list != null) {
            long now = System.currentTimeMillis();
            for (Programme programme : list) {
                if (programme.start <= now && now < programme.end) {
                    return programme;
                }
            }
        }
        return null;
    }

    /**
     * A manual assignment wins first. A single guide returns the first non-empty lookup by id,
     * normalized name, then canonical name, with no caching.
     */
    synchronized List<Programme> upcoming(Channel channel) {
        List<Programme> selected = assigned(channel);
        if (selected != null) return selected;
        if (sources.isEmpty()) {
            List<Programme> byId = local(channel, 0);
            if (!byId.isEmpty()) return byId;
            List<Programme> byName = local(channel, 1);
            return byName.isEmpty() ? local(channel, 2) : byName;
        }
        // Both id and name feed the lookups, so both form the cache key.
        String cacheKey = channel.id + "\n" + channel.name;
        List<Programme> cached = matches.get(cacheKey);
        if (cached != null) return cached;
        List<Programme> result = new ArrayList<>();
        // Merges all levels and sources, earlier level first, then source order; a programme is
        // added only if it overlaps none collected so far. With 10:00–11:00 from an id match, a
        // name match of 10:30–11:30 is dropped and 11:00–12:00 kept, since intervals that only
        // touch do not overlap.
        for (int level = 0; level < 3; level++) {
            for (Guide source : sources) for (Programme programme : source.local(channel, level)) {
                boolean overlaps = false;
                for (Programme known : result) if (programme.start < known.end && programme.end > known.start) overlaps = true;
                if (!overlaps) result.add(programme);
            }
        }
        result.sort(java.util.Comparator.comparingLong(programme -> programme.start));
        // The same unmodifiable instance goes to every caller until it is evicted or setOverrides
        // runs; empty results are cached as well.
        List<Programme> unmodifiable = java.util.Collections.unmodifiableList(result);
        matches.put(cacheKey, unmodifiable);
        return unmodifiable;
    }
}
