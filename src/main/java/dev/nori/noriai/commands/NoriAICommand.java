/*
 * Implements the admin command /noriai and its tab completion. onCommand checks the permission
 * first, then dispatches case-insensitively on the first argument to reload, status, clearhistory
 * or kb; kb goes to handleKb, which clears or searches the knowledge database. Every path returns
 * true, so Bukkit never prints the plugin.yml usage text. All replies are built with & colour
 * codes and passed through colorize.
 */
package dev.nori.noriai.commands;

import dev.nori.noriai.NoriAIPlugin;
import dev.nori.noriai.database.KnowledgeDatabase;
import dev.nori.noriai.managers.ConfigManager;

import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class NoriAICommand implements CommandExecutor, TabCompleter {

    private final NoriAIPlugin plugin;

    public NoriAICommand(NoriAIPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before anything else, so senders without it are refused even
        // when they ask for help.
        if (!sender.hasPermission("NoriAI.admin")) {
            sender.sendMessage(plugin.getConfigManager().colorize("&cНедостаточно прав."));
            return true;
        }
        if (args.length == 0) { sendHelp(sender); return true; }

        ConfigManager cfg = plugin.getConfigManager();

        // Lower-casing lets "RELOAD" match; unknown subcommands fall to the help text.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                // Besides rereading config, this empties the chat history buffer and all
                // cooldowns.
                plugin.reload();
                sender.sendMessage(cfg.colorize("&aКонфигурация NoriAI перезагружена."));
            }
            case "status" -> {
                KnowledgeDatabase db = plugin.getKnowledgeDatabase();
                // One message with embedded \n breaks; db.count() shows 0 if the database never
                // opened.
                sender.sendMessage(cfg.colorize(
                    "&b--- NoriAI Status ---\n" +
                    "&7Ключевое слово:   &f" + cfg.getTriggerKeyword() + "\n" +
                    "&7Регистр:         &f" + (cfg.isCaseInsensitive() ? "не важен" : "важен") + "\n" +
                    "&7Глоб. префикс:   &f" + cfg.getBroadcastPrefix() + "\n" +
                    "&7Ollama URL:       &f" + cfg.getOllamaApiUrl() + "\n" +
                    "&7Модель:           &f" + cfg.getOllamaModel() + "\n" +
                    "&7Cooldown:         &f" + cfg.getPlayerCooldownSeconds() + "с\n" +
                    "&7Макс. одновр.:   &f" + cfg.getMaxConcurrentRequests() + "\n" +
                    "&7Макс. ответ:      &f" + cfg.getMaxResponseLength() + " символов\n" +
                    "&7База знаний:      &f" + (cfg.isWikiLookupEnabled() ? "&aвкл" : "&cвыкл") + "\n" +
                    "&7Записей в БД:     &f" + db.count() + "\n" +
                    "&7История буфер:    &f" + plugin.getChatHistoryManager().size()
                ));
            }
            case "clearhistory" -> {
                plugin.getChatHistoryManager().clear();
                sender.sendMessage(cfg.colorize("&aИстория чата очищена."));
            }
            case "kb" -> {
                // This guard guarantees args[1] exists when handleKb reads it.
                if (args.length < 2) {
                    sender.sendMessage(cfg.colorize("&7Использование: /noriai kb <clear|search <запрос>>"));
                    return true;
                }
                handleKb(sender, args, cfg);
            }
            default -> sendHelp(sender);
        }
        return true;
    }

    private void handleKb(CommandSender sender, String[] args, ConfigManager cfg) {
        KnowledgeDatabase db = plugin.getKnowledgeDatabase();
        switch (args[1].toLowerCase()) {
            case "clear" -> {
                // Returns the number of deleted rows, or 0 on error or without a connection; the
                // FTS index is rebuilt as well.
                int n = db.clearAll();
                sender.sendMessage(cfg.colorize("&aБаза знаний очищена. Удалено: &f" + n));
            }
            case "search" -> {
                if (args.length < 3) { sender.sendMessage(cfg.colorize("&7/noriai kb search <запрос>")); return; }
                // The remaining arguments are rejoined with single spaces, e.g. "kb search iron
                // golem" gives "iron golem".
                String query = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                // At most 5 hits, from FTS5 prefix matching or the LIKE fallback.
                List<KnowledgeDatabase.KnowledgeEntry> results = db.search(query, 5);
                if (results.isEmpty()) {
                    sender.sendMessage(cfg.colorize("&7По запросу &f\"" + query + "\"&7 ничего не найдено."));
                } else {
                    sender.sendMessage(cfg.colorize("&bНайдено " + results.size() + ":"));
                    for (KnowledgeDatabase.KnowledgeEntry e : results) {
                        // Content longer than 80 chars is cut to 80 plus an ellipsis; exactly 80
                        // chars is shown whole.
                        String preview = e.content().length() > 80 ? e.content().substring(0, 80) + "…" : e.content();
                        sender.sendMessage(cfg.colorize("&7[&f" + e.queryKey() + "&7] " + preview));
                    }
                }
            }
            default -> sender.sendMessage(cfg.colorize("&7Подкоманды: clear, search"));
        }
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(plugin.getConfigManager().colorize(
            "&b--- NoriAI Commands ---\n" +
            "&7/noriai reload             &f- Перезагрузить конфиг\n" +
            "&7/noriai status             &f- Статус плагина\n" +
            "&7/noriai clearhistory       &f- Очистить историю чата\n" +
            "&7/noriai kb clear           &f- Очистить базу знаний\n" +
            "&7/noriai kb search <запрос> &f- Поиск по базе знаний"
        ));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The full list is returned whatever partial text has been typed.
        if (args.length == 1) return Arrays.asList("reload", "status", "clearhistory", "kb");
        if (args.length == 2 && args[0].equalsIgnoreCase("kb")) return Arrays.asList("clear", "search");
        // An empty list, unlike null, stops Bukkit from offering player names.
        return List.of();
    }
}
