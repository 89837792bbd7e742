/*
 * Loads a TOML settings file into public static fields that the rest of the mod reads, first
 * writing a default file with version, cooldowns, per-dimension times and English, Spanish and
 * French message tables if none exists. load parses the file, and if its configVersion is below
 * the current one it deletes the file, regenerates it and reloads once with the version check off.
 * getMessage picks a template for the active language, falls back to English and then to the raw
 * key, and formats it with the caller's arguments. getDimensionCooldown falls back to the global
 * cooldown for unlisted dimensions.
 */
package com.cytarix.tprequest;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ConfigFile {

    private static final String CONFIG_FILE = "config/tprequest_config.toml";
    /**
     * On load, a file whose configVersion is below this is deleted and rewritten with defaults, so
     * any edits in it are lost.
     */
    private static final int CURRENT_CONFIG_VERSION = 3;

    /**
     * These initial values match the defaults written by generateDefaultConfig and the getOrElse
     * fallbacks in load, and apply until a load succeeds.
     */
    public static String language = "en";
    /**
     * Also the fallback in getDimensionCooldown for any dimension missing from
     * dimensionTeleportTimes.
     */
    public static int teleportCooldown = 5;
    public static boolean enableBackCommand = true;
    public static boolean cancelOnMove = true;
    public static boolean allowCrossDimension = false;
    public static int requestTime = 120;

    /**
     * Keyed by dimension id such as "minecraft:the_nether"; each load swaps in a fresh map, so
     * keys removed from the file disappear.
     */
    public static Map<String, Integer> dimensionTeleportTimes = new HashMap<>();
    /**
     * Language code to (message key to format template); load clears and refills this same map
     * instance rather than replacing it.
     */
    public static Map<String, Map<String, String>> messages = new HashMap<>();

    public static void load() {
        load(true);
    }

    /**
     * The recursive call passes false, so a freshly regenerated file is read without a second
     * version check and regeneration happens at most once per load.
     */
    private static void load(boolean checkVersion) {
        File file = new File(CONFIG_FILE);

        if (!file.exists()) {
            generateDefaultConfig();
        }

        try (CommentedFileConfig config = CommentedFileConfig.builder(file)
                .sync()
                .build()) {

            // A parse or read failure here jumps to the catch below, which only logs; fields not
            // yet assigned keep their previous values.
            config.load();

            // A file without the key counts as version 1, so with the current version of 3 it is
            // treated as outdated and replaced.
            int configVersion = config.getOrElse("configVersion", 1);
            if (checkVersion && configVersion < CURRENT_CONFIG_VERSION) {
                System.out.println("[TPRequest] Config outdated, regenerating...");
                // The delete must come first because generateDefaultConfig returns without writing
                // when the file exists.
                file.delete();
                generateDefaultConfig();
                load(false);
                // Returning here keeps the outdated file's values from overwriting what the nested
                // load just set.
                return;
            }

            language = config.getOrElse("language", "en");
            teleportCooldown = config.getOrElse("teleportCooldown", 5);
            requestTime = config.getOrElse("requestTime", 120);
            enableBackCommand = config.getOrElse("enableBackCommand", true);
            cancelOnMove = config.getOrElse("cancelOnMove", true);
            allowCrossDimension = config.getOrElse("allowCrossDimension", false);

            // Values are taken as whatever the TOML table holds and stored as Integer through the
            // generic get.
            dimensionTeleportTimes = new HashMap<>();
            CommentedConfig dimTimes = config.get("dimensionTeleportTimes");
            if (dimTimes != null) {
                for (String key : dimTimes.valueMap().keySet()) {
                    dimensionTeleportTimes.put(key, dimTimes.get(key));
                }
            }

            // Cleared before refilling so languages removed from the file are no longer served by
            // getMessage.
            messages.clear();
            CommentedConfig allMessages = config.get("messages");
            if (allMessages != null) {
                for (String langKey : allMessages.valueMap().keySet()) {
                    // Each entry under messages is read as its own table of key to template.
                    CommentedConfig langConfig = allMessages.get(langKey);
                    Map<String, String> langMessages = new HashMap<>();
                    for (String key : langConfig.valueMap().keySet()) {
                        // toString turns any non-string TOML value into text so every stored
                        // template is a String.
                        langMessages.put(key, langConfig.get(key).toString());
                    }
                    messages.put(langKey, langMessages);
                }
                System.out.println("[TPRequest] Loaded messages for: " + messages.keySet());
            } else {
                System.err.println("[TPRequest] No messages section found in config!");
            }

        } catch (Exception e) {
            System.err.println("[TPRequest] Error loading config: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the whole default document in memory and writes it only when the file is missing; it
     * never overwrites an existing file.
     */
    public static void generateDefaultConfig() {
        try {
            File file = new File(CONFIG_FILE);
            if (file.exists()) return;

            CommentedConfig config = CommentedConfig.inMemory();

            config.set("configVersion", CURRENT_CONFIG_VERSION);
            config.set("language", "en");
            config.set("teleportCooldown", 5);
            config.set("enableBackCommand", true);
            config.set("cancelOnMove", true);
            config.set("allowCrossDimension", false);
            config.set("requestTime", 120);

            // Per-dimension overrides of teleportCooldown; dimensions not listed here use the
            // global value.
            CommentedConfig dimTimes = CommentedConfig.inMemory();
            dimTimes.set("minecraft:overworld", 5);
            dimTimes.set("minecraft:the_nether", 10);
            dimTimes.set("minecraft:the_end", 8);
            config.set("dimensionTeleportTimes", dimTimes);

            // English is the fallback language in getMessage, so this table defines every key the
            // others mirror; %s and %d slots are filled from getMessage's arguments.
            CommentedConfig en = CommentedConfig.inMemory();
            en.set("message_tpa", "%s wants to teleport to you. Type '/tpaccept' to accept.");
            en.set("message_tphere", "%s wants to teleport you to them. Type '/tpaccept' to accept.");
            en.set("tp_accept", "You accepted the teleport request.");
            en.set("tp_deny", "You denied the teleport request.");
            en.set("tp_timeout", "The teleport request has expired.");
            // Callers must pass an integer for %d; a string would make String.format throw, and
            // getMessage would then return this template unformatted.
            en.set("tp_countdown", "You will be teleported in %d seconds.");
            en.set("tp_completed", "You have been teleported %s.");
            en.set("accept", "[Accept]");
            en.set("deny", "[Deny]");
            en.set("sendrequest", "You sent a teleport request to %s.");
            en.set("sendrequest_tphere", "You sent a teleport request to bring %s to you.");
            en.set("not_pending", "You have no pending teleport requests.");
            en.set("deny_tp", "%s denied your teleport request.");
            en.set("accepted", "%s accepted your teleport request.");
            en.set("tp_to", "%s is being teleported to you.");
            en.set("been_teleported", "You have been teleported.");
            en.set("back_disabled", "The /back command is disabled in the configuration.");
            en.set("back_notfound", "No previous location found.");
            en.set("back_crossdimension", "You cannot return across dimensions.");
            en.set("back_success", "You have been returned to your previous location.");
            en.set("tp_cancelled_move", "Teleportation cancelled because you moved.");
            en.set("tp_self", "You cannot teleport to yourself.");

            // Same key set as the English table so switching language finds every message.
            CommentedConfig es = CommentedConfig.inMemory();
            es.set("message_tpa", "%s quiere teletransportarse a ti. Escribe '/tpaccept' para aceptar.");
            es.set("message_tphere", "%s quiere traerte hacia él/ella. Escribe '/tpaccept' para aceptar.");
            es.set("tp_accept", "Has aceptado la solicitud de teletransporte.");
            es.set("tp_deny", "Has rechazado la solicitud de teletransporte.");
            es.set("tp_timeout", "La solicitud de teletransporte ha expirado.");
            es.set("tp_countdown", "Serás teletransportado en %d segundos.");
            es.set("tp_completed", "Has sido teletransportado %s.");
            es.set("accept", "[Aceptar]");
            es.set("deny", "[Rechazar]");
            es.set("sendrequest", "Has enviado una solicitud de teletransporte a %s.");
            es.set("sendrequest_tphere", "Has enviado una solicitud para traer a %s hacia ti.");
            es.set("not_pending", "No tienes solicitudes de teletransporte pendientes.");
            es.set("deny_tp", "%s ha rechazado tu solicitud de teletransporte.");
            es.set("accepted", "%s ha aceptado tu solicitud de teletransporte.");
            es.set("tp_to", "%s está siendo teletransportado hacia ti.");
            es.set("been_teleported", "Has sido teletransportado.");
            es.set("back_disabled", "El comando /back está desactivado en la configuración.");
            es.set("back_notfound", "No se encontró una ubicación anterior.");
            es.set("back_crossdimension", "No puedes volver entre dimensiones.");
            es.set("back_success", "Has sido devuelto a tu ubicación anterior.");
            es.set("tp_cancelled_move", "Teletransporte cancelado porque te has movido.");
            es.set("tp_self", "No puedes teletransportarte a ti mismo.");

            CommentedConfig fr = CommentedConfig.inMemory();
            fr.set("message_tpa", "%s veut se téléporter à vous. Tapez '/tpaccept' pour accepter.");
            fr.set("message_tphere", "%s veut vous amener à eux. Tapez '/tpaccept' pour accepter.");
            fr.set("tp_accept", "Vous avez accepté la demande de téléportation.");
            fr.set("tp_deny", "Vous avez refusé la demande de téléportation.");
            fr.set("tp_timeout", "La demande de téléportation a expiré.");
            fr.set("tp_countdown", "Vous serez téléporté dans %d secondes.");
            fr.set("tp_completed", "Vous avez été téléporté %s.");
            fr.set("accept", "[Accepter]");
            fr.set("deny", "[Refuser]");
            fr.set("sendrequest", "Vous avez envoyé une demande de téléportation à %s.");
            fr.set("sendrequest_tphere", "Vous avez envoyé une demande pour amener %s à vous.");
            fr.set("not_pending", "Vous n'avez aucune demande de téléportation en attente.");
            fr.set("deny_tp", "%s a refusé votre demande de téléportation.");
            fr.set("accepted", "%s a accepté votre demande de téléportation.");
            fr.set("tp_to", "%s est en train d'être téléporté à vous.");
            fr.set("been_teleported", "Vous avez été téléporté.");
            fr.set("back_disabled", "La commande /back est désactivée dans la configuration.");
            fr.set("back_notfound", "Aucune position précédente trouvée.");
            fr.set("back_crossdimension", "Vous ne pouvez pas revenir entre les dimensions.");
            fr.set("back_success", "Vous avez été renvoyé à votre position précédente.");
            fr.set("tp_cancelled_move", "Téléportation annulée car vous avez bougé.");
            fr.set("tp_self", "Vous ne pouvez pas vous téléporter vers vous-même.");

            // The table names en, es and fr become the values that language can usefully be set
            // to.
            CommentedConfig messages = CommentedConfig.inMemory();
            messages.set("en", en);
            messages.set("es", es);
            messages.set("fr", fr);
            config.set("messages", messages);

            Path path = file.toPath();
            // The parent is null only for a bare file name; here it resolves to the config
            // directory, which is created if absent.
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }

            try (CommentedFileConfig tmp = CommentedFileConfig.builder(path)
                    .sync()
                    .writingMode(WritingMode.REPLACE)
                    .build()) {
                tmp.putAll(config);
                tmp.save();
            }

            System.out.println("[TPRequest] Default config generated successfully!");

        } catch (Exception e) {
            System.err.println("[TPRequest] Error generating default config: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Lookup order is the configured language, then "en", then the key itself; it never returns
     * null.
     */
    public static String getMessage(String key, Object... args) {
        // Guards calls made before load has filled messages, or after a load that found no
        // messages section.
        if (messages == null || messages.isEmpty()) {
            System.err.println("[TPRequest] Messages not loaded! Using fallback text for key: " + key);
            return key;
        }

        Map<String, String> langMap = messages.get(language);
        if (langMap == null) {
            System.err.println("[TPRequest] No language map found for '" + language + "', falling back to 'en'.");
            langMap = messages.get("en");
        }
        if (langMap == null) {
            System.err.println("[TPRequest] No English fallback found either! Returning raw key: " + key);
            return key;
        }

        // A missing key becomes its own format string, so getMessage("foo", x) yields "foo"
        // because String.format ignores surplus arguments.
        String message = langMap.getOrDefault(key, key);
        try {
            // For example, "message_tpa" with a player name as the only argument replaces %s with
            // that name in the active language's sentence.
            return String.format(message, args);
        } catch (Exception e) {
            System.err.println("[TPRequest] Format error for message key '" + key + "': " + e.getMessage());
            // On a mismatch between placeholders and arguments the template comes back with its
            // placeholders left in.
            return message;
        }
    }

    /**
     * With the defaults, "minecraft:the_nether" gives 10, while a dimension absent from the table
     * gives teleportCooldown, 5.
     */
    public static int getDimensionCooldown(String dimensionId) {
        return dimensionTeleportTimes.getOrDefault(dimensionId, teleportCooldown);
    }
}
