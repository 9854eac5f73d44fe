package dev.nori.noriai.services;

import dev.nori.noriai.NoriAIPlugin;
import dev.nori.noriai.database.KnowledgeDatabase;

/**
 * MinecraftWikiService — thin wrapper around KnowledgeDatabase.
 * No HTTP calls. Just:
 *   1. Extract a clean search term from the player's question.
 *   2. Query KnowledgeDatabase.findBest() with the question and the term.
 */
public class MinecraftWikiService {

    private final NoriAIPlugin plugin;

    public MinecraftWikiService(NoriAIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null when knowledge is disabled or nothing matches; callers must handle null.
     */
    public String findInDb(String question) {
        if (!plugin.getConfigManager().isKnowledgeEnabled()) return null;
        String term = extractSearchTerm(question);
        plugin.getLogger().info("[NoriAI DB] Looking up: '" + term + "' (from question: '" + question + "')");
        // Both the full question and the stripped term are passed, so findBest can match on
        // either.
        KnowledgeDatabase.KnowledgeEntry entry = plugin.getKnowledgeDatabase().findBest(question, term);
        if (entry == null) {
            plugin.getLogger().info("[NoriAI DB] Not found: '" + term + "'");
            return null;
        }
        plugin.getLogger().info("[NoriAI DB] Found: '" + entry.queryKey() + "'");
        return entry.content();
    }

    /**
     * Strips common question wrappers to extract a clean search term.
     *
     * Russian crafting question patterns:
     *   "как скрафтить блейз рода"  → "блейз рода"
     *   "как сделать зелье регена"  → "зелье регена"
     *   "что такое таймер"          → "таймер"
     *   "зачем нужен яд"            → "яд"
     *   "из чего делается ядро"     → "ядро"
     */
    public String extractSearchTerm(String question) {
        // Lowercasing here means every prefix and suffix pattern below must be written in
        // lowercase to match.
        String q = question.toLowerCase().trim();

        String[] stripPrefixes = {
            // "как X Y" crafting patterns — strip "как X "
            "как скрафтить ", "как сделать ", "как создать ", "как скрытить ",
            "как получить ", "как найти ", "как добыть ", "как зачаровать ",
            "как использовать ", "как починить ", "как убить ", "как победить ",
            "как вызвать ", "как приручить ", "как скрестить ", "как размножить ",
            "как попасть в ", "как добраться до ",
            // question words
            "что такое ", "что делает ", "что дает ", "что даёт ",
            "что нужно для ", "что нужно чтобы ",
            "сколько хп у ", "сколько здоровья у ", "сколько урона у ",
            "где найти ", "где спавнится ", "где взять ", "где добыть ", "где растёт ",
            "зачем нужен ", "зачем нужна ", "зачем нужны ", "зачем нужно ",
            "из чего делается ", "из чего крафтится ", "из чего сделать ",
            "рецепт крафта ", "рецепт зелья ", "рецепт ", "крафт ",
            "расскажи про ", "расскажи о ", "расскажи об ",
            // "что значит", "для чего" patterns
            "что значит ", "для чего нужен ", "для чего нужна ",
            "как работает ", "как работают ",
            "напомни про ", "напомни о ", "объясни ",
        };

        // The trailing space in each prefix keeps a word from matching inside a longer word.
        for (String p : stripPrefixes) {
            if (q.startsWith(p)) {
                q = q.substring(p.length()).trim();
                break;
            }
        }

        // Strip trailing question marks / punctuation
        q = q.replaceAll("[?!.,;:]+$", "").trim();
        // Strip trailing "в майнкрафте" / "в игре" / "в minecraft" etc.
        q = q.replaceAll("\\s+(в майнкрафте?)$", "").trim();
        // Suffixes are removed in a fixed order, one pass each, so "таймер это в игре" loses only
        // "в игре" and keeps "это".
        q = q.replaceAll("\\s+(в игре|в minecraft)$", "").trim();
        // Strip trailing "это"/"такое" if left after prefix strip
        q = q.replaceAll("\\s+(это|такое|такой|такая)$", "").trim();
        // Strip trailing "на верстаке" / "в инвентаре"
        q = q.replaceAll("\\s+(на верстаке|в инвентаре)$", "").trim();

        // If stripping leaves nothing, as with a bare "что такое?", the whole lowercased question
        // is used instead, so the returned term is never blank unless the question itself is.
        return q.isBlank() ? question.toLowerCase().trim() : q;
    }
}
