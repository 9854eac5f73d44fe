/*
 * Checks that extractSearchTerm strips question words, "в майнкрафте" and the trailing "?" and
 * lowercases the rest, and that when nothing remains it returns the whole question in lower case.
 */
package dev.nori.noriai.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MinecraftWikiServiceTest {

    @Test
    void extractSearchTermStripsTheWrappersAroundTheTerm() {
        MinecraftWikiService wiki = new MinecraftWikiService(null);
        assertEquals("блейз рода", wiki.extractSearchTerm("Как скрафтить блейз рода?"));
        assertEquals("таймер", wiki.extractSearchTerm("что такое таймер в майнкрафте"));
        // Nothing left after stripping gives the whole question back.
        assertEquals("расскажи про ?", wiki.extractSearchTerm("Расскажи про ?"));
    }
}
